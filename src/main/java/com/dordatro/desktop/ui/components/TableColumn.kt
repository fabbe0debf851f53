package com.dordatro.desktop.ui.components

import androidx.compose.runtime.Composable

/**
 * One table column: a heading, its flex [weight], and a [cell]
 * composable that renders the row's value for this column.
 */
class TableColumn<T>(
    val heading: String,
    val weight: Float = 1f,
    val cell: @Composable (T) -> Unit,
)
