/*
 * Wraps a capability key string; the private constructor means keys come only from the two
 * constants and the semantic and summary factories.
 */
package com.dordatro.desktop.core.knowledge.revision

/**
 * A named kind of derived artifact whose staleness is checked independently.
 */
@JvmInline
value class MaterializationCapability private constructor(val key: String) {
    init {
        require(key.isNotBlank() && key.length <= MAX_KEY_LENGTH) {
            "capability key out of bounds"
        }
    }

    companion object {
        const val MAX_KEY_LENGTH = 200
        val RAW_STRUCTURE = MaterializationCapability("RAW_STRUCTURE")
        val LEXICAL = MaterializationCapability("LEXICAL")

        /**
         * Builds keys like SEMANTIC:m1:r2; init checks the whole key, so inputs making it longer
         * than 200 characters throw IllegalArgumentException.
         */
        fun semantic(modelId: String, revision: String): MaterializationCapability =
            MaterializationCapability("SEMANTIC:$modelId:$revision")

        fun summary(summarizerVersion: String): MaterializationCapability =
            MaterializationCapability("SUMMARY:$summarizerVersion")
    }
}
