/*
 * Holds a segment's label, its count and display text, and an optional tone.
 */
package com.dordatro.desktop.ui.components

data class Segment(val label: String, val count: Int, val countLabel: String, val tone: ContentTone? = null)
