package com.dordatro.desktop.ui.components

/** Resolves a row's lazy key from its item. */
private class DataTableKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
