package com.dordatro.desktop.core.update

import kotlinx.serialization.Serializable

/**
 * Decode model for the manifest JSON published alongside each release. Kotlinx
 * serialization owns the field mapping; semantic validation (version and
 * checksum syntax, schema support) is the parser's job, not serialization's.
 */
@Serializable
internal data class UpdateManifest(
    val schemaVersion: Int,
    val version: String,
    val publishedAt: String? = null,
    val notes: String = "",
    val artifacts: Map<String, UpdateArtifact> = emptyMap(),
    /**
     * Optional Microsoft Store version. When present it must parse as a
     * version for the manifest to be accepted.
     */
    val windowsStoreVersion: String? = null,
) {
    /**
     * The single schema version this app understands.
     */
    companion object {
        /**
         * Any other schemaVersion makes the parser reject the manifest, even if every field would
         * decode. So a schema bump must ship together with parser support.
         */
        const val SUPPORTED_SCHEMA_VERSION = 1
    }
}
