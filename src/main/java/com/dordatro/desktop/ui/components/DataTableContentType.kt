package com.dordatro.desktop.ui.components

/** Resolves a row's content type from its item. */
private class DataTableContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Looks up by index, so items must match the list the lazy layout uses.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
