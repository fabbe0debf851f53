/*
 * Composes one lazy-list row: it looks up the item at the given index, works out striping from
 * that item's position in rows and selection from its key, then hands both to TableRow. The click,
 * double-click and menu callbacks are bound to the row and remembered per callback and row, so
 * recomposition reuses the same lambdas while neither changes.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Composes the row at [index] of the lazy [items]. Striping follows the row's position
 * in [rows]; a row is selected when its key equals [selectedKey].
 */
private class DataTableItemContent(
    private val items: List<Any>,
    private val rows: List<Any>,
    private val columns: List<TableColumn<Any?>>,
    private val selectedKey: Any?,
    private val keyOf: (Any?) -> Any?,
    private val onRowClick: ((Any?) -> Unit)?,
    private val onRowDoubleClick: ((Any?) -> Unit)?,
    private val rowMenu: ((Any?) -> List<MenuItem>)?,
    private val rowDescription: ((Any?) -> String?)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // indexOf finds the first equal element; an item missing from rows gives -1, and -1 % 2 is
        // -1, so that row is not striped, while index 3 is.
        val rowIndex = rows.indexOf(row)
        val striped = rowIndex % 2 == 1
        // A null selectedKey selects no row, even one whose key is null.
        val selected = selectedKey != null && keyOf(row) == selectedKey
        TableRow(
            columns = columns,
            row = row,
            striped = striped,
            selected = selected,
            onClick = onRowClick?.let { f -> remember(f, row) { { f(row) } } },
            onDoubleClick = onRowDoubleClick?.let { f -> remember(f, row) { { f(row) } } },
            menu = rowMenu?.let { f -> remember(f, row) { { f(row) } } },
            description = rowDescription?.invoke(row),
        )
    }
}
