package com.dordatro.desktop.features.settings

// Maps an item index to the key of the item at that position.
class ProviderModelItems2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
