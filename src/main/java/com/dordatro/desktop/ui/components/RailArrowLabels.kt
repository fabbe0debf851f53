package com.dordatro.desktop.ui.components

/**
 * Labels for the rail's overlay arrows, supplied by the consumer.
 * Both default to empty.
 */
data class RailArrowLabels(val more: String = "", val earlier: String = "")
