/*
 * One table row; originalIndex restores unsorted order and indexes TypedColumn keys.
 */
package com.dordatro.desktop.ui.components

data class AnswerTableRow(
    val originalIndex: Int,
    val cells: List<AnswerTableCell>,
)
