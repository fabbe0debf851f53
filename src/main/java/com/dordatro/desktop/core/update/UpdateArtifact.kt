package com.dordatro.desktop.core.update

import kotlinx.serialization.Serializable

/** One platform's installer in the manifest: where it is, how big, and its SHA-256 (hex). */
@Serializable
data class UpdateArtifact(
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
)
