package com.dordatro.desktop.ui.components

/**
 * One table column paired with the [ColumnKind] it was typed as. [keys]
 * carries the identity of the column's cells rather than copies of their
 * parsed values.
 */
data class TypedColumn(val kind: ColumnKind, val keys: List<CellKey>)
