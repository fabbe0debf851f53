/*
 * Maps a list index to that document's content type; an out-of-range index throws.
 */
package com.dordatro.desktop.features.documents

class FileBrowserContentTypeAt(
    private val contentType: (DocumentListItem) -> Any?,
    private val items: List<DocumentListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
