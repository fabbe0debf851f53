package com.dordatro.desktop.core.ai.local

import kotlinx.serialization.Serializable

/**
 * One local model: facts about the model file itself plus the [source] it comes from.
 */
@Serializable
data class LocalModelEntry(
    val id: String,
    val displayName: String,
    val summary: String,
    val fileName: String,
    val sizeBytes: Long,
    /** Lowercase hex SHA-256 digest of the model file (64 characters). */
    val sha256: String,
    val directoryName: String,
    val minTotalRamMb: Long,
    val estimatedPeakRamMb: Long,
    val source: LocalModelSource,
) {
    /**
     * Every problem with this entry, each prefixed with the entry's id. Empty means valid.
     */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        if (id.isBlank()) problems += "id must not be blank"
        if (displayName.isBlank()) problems += "displayName must not be blank"
        if (summary.isBlank()) problems += "summary must not be blank"
        if (fileName.isBlank()) problems += "fileName must not be blank"
        if (directoryName.isBlank()) problems += "directoryName must not be blank"
        // matches() tests the whole string, so the unanchored pattern accepts exactly 64 lowercase
        // hex characters; uppercase digests are rejected.
        if (!SHA256.matches(sha256)) problems += "sha256 must be 64 hex characters"
        if (sizeBytes <= 0) problems += "sizeBytes must be positive"
        // Zero is allowed here, unlike sizeBytes and estimatedPeakRamMb.
        if (minTotalRamMb < 0) problems += "minTotalRamMb must not be negative"
        if (estimatedPeakRamMb <= 0) problems += "estimatedPeakRamMb must be positive"
        // Problems from the source are collected too, so one call reports everything.
        problems += source.validate()
        // Applies to source problems as well, using the raw id even when it is blank.
        return problems.map { "$id: $it" }
    }

    private companion object {
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}
