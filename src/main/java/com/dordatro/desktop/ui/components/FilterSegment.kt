package com.dordatro.desktop.ui.components

/** One filter segment: a label and its count. */
data class FilterSegment(val label: String, val count: Int)
