package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Persisted help-doc retrieval settings.
 *
 * @property enabled Master switch for help-doc retrieval.
 * @property requestTimeoutMillis Per-request timeout for the help-doc retrieval step.
 * @property maxChunks Maximum number of help-doc chunks consumed.
 * @property maxChunkChars Maximum characters per consumed help-doc chunk.
 */
@Serializable
data class HelpDocsConfig(
    val enabled: Boolean = true,
    val requestTimeoutMillis: Long = 3000L,
    val maxChunks: Int = 8,
    val maxChunkChars: Int = 1200,
) {
    /** Returns the validation errors for this config; empty when valid. */
    fun validate(): List<ConfigError> {
        // Failures accumulate instead of returning early, so timeout and bound errors can both be
        // reported, even when enabled is false.
        val errors = mutableListOf<ConfigError>()
        if (requestTimeoutMillis !in MIN_TIMEOUT_MILLIS..MAX_TIMEOUT_MILLIS) {
            errors += ConfigError.HelpDocsTimeoutInvalid
        }
        // Both chunk limits share one error: maxChunks 0 or maxChunkChars 5000 each yield
        // HelpDocsBoundInvalid. Ranges are inclusive; the default of 8 chunks is the upper limit.
        if (maxChunks !in 1..MAX_CHUNKS || maxChunkChars !in MIN_CHUNK_CHARS..MAX_CHUNK_CHARS) {
            errors += ConfigError.HelpDocsBoundInvalid
        }
        return errors
    }

    companion object {
        /** Minimum allowed per-request timeout (ms). */
        const val MIN_TIMEOUT_MILLIS: Long = 500
        /** Maximum allowed per-request timeout (ms). */
        const val MAX_TIMEOUT_MILLIS: Long = 30_000
        /** Maximum allowed help-doc chunk budget. */
        const val MAX_CHUNKS: Int = 8
        /** Minimum allowed characters per consumed help-doc chunk. */
        const val MIN_CHUNK_CHARS: Int = 100
        /** Maximum allowed characters per consumed help-doc chunk. */
        const val MAX_CHUNK_CHARS: Int = 4_000
    }
}
