package com.dordatro.desktop.features.settings

// Maps an item index to the content type of the item at that position.
class ProviderModelItems3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within the items list, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
