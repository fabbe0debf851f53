/*
 * Holds the knowledge settings sections, each falling back to its default when absent from
 * serialized data, and checks them together.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeConfig(
    val directRead: DirectReadConfig = DirectReadConfig(),
    val exactSearch: ExactSearchConfig = ExactSearchConfig(),
    val intents: IntentsConfig = IntentsConfig(),
    val summaries: SummariesConfig = SummariesConfig(),
    val pii: PiiConfig = PiiConfig(),
    val ocr: OcrConfig = OcrConfig(),
) {
    fun validate(): List<ConfigError> = buildList {
        if (directRead.maxCharacters < 1_000) add(ConfigError.KnowledgeDirectReadLimitTooSmall)
        // All three search bounds share one error, so any of them below 1 adds it exactly once.
        if (exactSearch.maxUnits < 1 || exactSearch.maxDocuments < 1 ||
            exactSearch.maxUnitsPerDocument < 1
        ) {
            add(ConfigError.KnowledgeExactSearchBoundTooSmall)
        }
        // Each section's errors are appended after these checks, so every failure is collected.
        addAll(intents.validate())
        addAll(summaries.validate())
        addAll(pii.validate())
        addAll(ocr.validate())
    }
}
