package com.dordatro.desktop.ui.components

/**
 * One line in the disclosure: its label, an optional tip, and the index of its provider group.
 */
class HiddenLine(
    val value: String,
    val label: String,
    val tip: String?,
    val group: Int,
) {
    /** Prints only the label, which is what identifies the line. */
    override fun toString(): String = "HiddenLine($label)"
}
