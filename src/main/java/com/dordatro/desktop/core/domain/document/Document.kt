/*
 * Immutable record of one document within a brain, holding its display name, media type, status
 * and creation and update instants.
 */
package com.dordatro.desktop.core.domain.document

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import java.time.Instant

/**
 * The original extension and the latest version are both nullable, so either may be absent; copy()
 * yields changed records.
 */
data class Document(
    val id: DocumentId,
    val brainId: BrainId,
    val displayName: String,
    val mediaType: String,
    val originalExtension: String?,
    val latestVersionId: DocumentVersionId?,
    val status: DocumentStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
)
