package com.dordatro.desktop.ui.components

/**
 * A column sort: [column] is the sorted column's index, [descending]
 * flips the direction.
 */
data class TableSort(val column: Int, val descending: Boolean)
