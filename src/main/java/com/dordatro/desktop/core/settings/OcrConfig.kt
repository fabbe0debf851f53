package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * OCR settings: rendering DPI, minimum line confidence, page bound per
 * version and the recognition languages, with their defaults.
 */
@Serializable
data class OcrConfig(
    val dpi: Int = 300,
    val minLineConfidence: Double = 0.5,
    val maxPagesPerVersion: Int = 500,
    val languages: List<String> = listOf("eng"),
) {
    /** Returns one error per rule the current values break; empty when valid. */
    fun validate(): List<ConfigError> = buildList {
        if (dpi !in MIN_DPI..MAX_DPI) {
            add(ConfigError.KnowledgeOcrDpiInvalid)
        }
        // Both ends are inclusive; NaN also fails, since it compares with neither bound.
        if (minLineConfidence !in 0.0..1.0) {
            add(ConfigError.KnowledgeOcrConfidenceInvalid)
        }
        // Only requires a positive count; zero or negative fails.
        if (maxPagesPerVersion !in 1..Int.MAX_VALUE) {
            add(ConfigError.KnowledgeOcrBoundInvalid)
        }
        // An empty list and a blank entry report the same single error.
        if (languages.isEmpty() || languages.any { it.isBlank() }) {
            add(ConfigError.KnowledgeOcrLanguageBlank)
        }
    }

    companion object {
        const val MIN_DPI = 72
        const val MAX_DPI = 600
    }
}
