package com.dordatro.desktop.ui.components

/**
 * One line in the disclosure: its label, an optional tip saying what was sent in its place, and
 * the index of its provider group.
 */
class HiddenLine(
    val value: String,
    val label: String,
    val sentAs: String?,
    val groupIndex: Int,
) {
    /** Prints only the label, which is what identifies the line. */
    override fun toString(): String = "HiddenLine($label)"
}
