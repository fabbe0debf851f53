package com.dordatro.desktop.core.ai.provider

/**
 * The loaded provider registry. Loading, merging and validation live in [AiProviderCatalogLoader].
 */
class AiProviders(val all: List<AiProvider>) {

    /**
     * A null id matches nothing; with duplicate ids the first entry wins.
     */
    fun byId(id: String?): AiProvider? = id?.let { wanted -> all.firstOrNull { it.id == wanted } }

    /** The `custom` entry; falls back to the built-in one when the registry lacks it. */
    val custom: AiProvider get() = byId("custom") ?: AiProvider.Custom

    companion object {
        /** The floor used when no catalog can be loaded: just the `custom` entry. */
        val CustomOnly: AiProviders = AiProviders(listOf(AiProvider.Custom))
    }
}
