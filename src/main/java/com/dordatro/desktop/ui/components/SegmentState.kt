/*
 * Records whether a segment is selected and whether it is hovered.
 */
package com.dordatro.desktop.ui.components

data class SegmentState(val selected: Boolean, val hovered: Boolean)
