/*
 * Holds serializable summary tuning values with defaults; validate collects errors into a list
 * instead of throwing.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class SummariesConfig(
    val minSentenceChars: Int = 20,
    val iterations: Int = 30,
    val damping: Double = 0.85,
    val sectionSummaryMaxChars: Int = 600,
    val maxSentencesPerSection: Int = 400,
    val documentSummaryMaxChars: Int = 1_200,
    val maxInPack: Int = 3,
    val maxGlobalCharacters: Int = 16_000
) {
    fun validate(): List<ConfigError> = buildList {
        // maxInPack may be 0, but every other bound must be at least 1; several bad bounds still
        // add only one error.
        if (listOf(minSentenceChars, iterations, sectionSummaryMaxChars, maxSentencesPerSection, documentSummaryMaxChars).any { it < 1 } || maxInPack < 0 || maxGlobalCharacters < 1) add(ConfigError.KnowledgeSummariesBoundInvalid)
        // Damping must lie strictly between 0 and 1, so the default 0.85 passes.
        if (damping <= 0.0 || damping >= 1.0) add(ConfigError.KnowledgeSummariesDampingInvalid)
    }
}
