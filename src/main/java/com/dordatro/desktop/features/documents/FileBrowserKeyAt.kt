/*
 * Maps a list index to that document's key; an out-of-range index throws.
 */
package com.dordatro.desktop.features.documents

class FileBrowserKeyAt(
    private val key: (DocumentListItem) -> Any?,
    private val items: List<DocumentListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
