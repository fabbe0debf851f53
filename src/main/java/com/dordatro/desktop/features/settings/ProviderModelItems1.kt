package com.dordatro.desktop.features.settings

// Default content type for the model list items: none.
object ProviderModelItems1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
