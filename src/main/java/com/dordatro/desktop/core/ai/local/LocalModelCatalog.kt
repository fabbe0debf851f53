package com.dordatro.desktop.core.ai.local

import kotlinx.serialization.Serializable

/**
 * The whole local model list. [catalogVersion] guards this file's own shape; [validate]
 * reports everything that makes the list unusable.
 */
@Serializable
data class LocalModelCatalog(
    val catalogVersion: Int = CURRENT_VERSION,

    val models: List<LocalModelEntry> = emptyList()
) {
    /** Weakest machines first, by the least total RAM each model needs. */
    val ordered: List<LocalModelEntry> get() = models.sortedBy { it.minTotalRamMb }

    /**
     * A null id finds nothing. When ids repeat, the first listed entry wins.
     */
    fun model(id: String?): LocalModelEntry? = id?.let { wanted -> models.firstOrNull { it.id == wanted } }

    /** Everything wrong with the catalog; empty means usable. */
    fun validate(): List<String> = buildList {
        if (catalogVersion != CURRENT_VERSION) add("catalogVersion $catalogVersion is not supported")
        if (models.isEmpty()) add("no models listed")
        // Each repeated id is named once, however many times it repeats.
        models.groupBy { it.id }.filterValues { it.size > 1 }.keys
            .takeIf { it.isNotEmpty() }?.let { add("duplicate ids: ${it.joinToString()}") }
        // Folder names must be unique in the same way ids are.
        models.groupBy { it.directoryName }.filterValues { it.size > 1 }.keys
            .takeIf { it.isNotEmpty() }?.let { add("two models share a folder: ${it.joinToString()}") }
        // Entry problems follow the catalog-level ones, so a single bad entry makes the whole
        // catalog unusable.
        models.forEach { addAll(it.validate()) }
    }

    companion object {
        /** The catalog shape this build reads; any other version is reported as unsupported. */
        const val CURRENT_VERSION = 1

        /** Classpath location of the shipped catalog. */
        const val RESOURCE_PATH: String = "/config/local-models.json"

        /** File name of an override catalog. */
        const val OVERRIDE_FILE_NAME: String = "local-models.json"
    }
}
