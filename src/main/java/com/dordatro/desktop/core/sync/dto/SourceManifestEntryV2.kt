/*
 * Serializable record placing brain, document, document version and source revision ids at a
 * position.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

@Serializable
data class SourceManifestEntryV2(
    val position: Int,
    val brainId: String,
    val documentId: String,
    val documentVersionId: String,
    val sourceRevisionId: String,
)
