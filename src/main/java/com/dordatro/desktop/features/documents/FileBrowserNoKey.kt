/*
 * Gives every item a null key, whatever the item is.
 */
package com.dordatro.desktop.features.documents

object FileBrowserNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
