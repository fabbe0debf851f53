/*
 * Holds size, count and time caps for ingesting files, images, zip archives, folders and cell
 * counts, plus nested web fetch caps; validate reports problems as at most one error for the
 * general limits and one for the web limits, not one per field.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

// Ingestion hard limits and per-source web fetch caps.
@Serializable
data class IngestionConfig(
    val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    val maxImageBytes: Long = DEFAULT_MAX_IMAGE_BYTES,
    val maxImagePixels: Long = 50_000_000L,
    val maxZipEntries: Int = 5000,
    val maxZipUncompressedBytes: Long = DEFAULT_MAX_ZIP_UNCOMPRESSED_BYTES,
    val minZipInflateRatio: Double = 0.01,
    val maxCells: Long = 2_000_000L,
    val rowsPerBlock: Int = 25,
    val extractionTimeoutSeconds: Int = 120,
    val maxFolderDepth: Int = 8,
    val maxFolderFiles: Int = 25_000,
    val web: WebFetchConfig = WebFetchConfig(),
) {
    // Every count limit must be at least 1 and the inflate ratio must lie strictly between 0 and 1.
    fun validate(): List<ConfigError> = buildList {
        // Int limits are widened to Long so one list covers every whole-number cap, while the
        // Double ratio needs its own check.
        val positive = listOf(maxFileBytes, maxImageBytes, maxImagePixels, maxZipEntries.toLong(),
            maxZipUncompressedBytes, maxCells, rowsPerBlock.toLong(), extractionTimeoutSeconds.toLong(),
            maxFolderDepth.toLong(), maxFolderFiles.toLong())
        // For example, maxCells of 0 or a ratio of exactly 1.0 each add just one
        // IngestionLimitInvalid.
        if (positive.any { it < 1 } || minZipInflateRatio <= 0.0 || minZipInflateRatio >= 1.0) {
            add(ConfigError.IngestionLimitInvalid)
        }
        // A maxRedirects of 0 passes, while zero timeout or byte cap fails.
        if (web.timeoutSeconds < 1 || web.maxBytes < 1 || web.maxRedirects < 0) {
            add(ConfigError.IngestionWebLimitInvalid)
        }
    }

    companion object {
        /**
         * Defaults are byte counts, so 200 MiB is 209,715,200.
         */
        const val DEFAULT_MAX_FILE_BYTES = 200L * 1024 * 1024
        const val DEFAULT_MAX_IMAGE_BYTES = 50L * 1024 * 1024
        const val DEFAULT_WEB_MAX_BYTES = 20L * 1024 * 1024
        const val DEFAULT_MAX_ZIP_UNCOMPRESSED_BYTES = 1024L * 1024 * 1024
        const val BYTES_PER_MEBIBYTE = 1024L * 1024
    }
}
