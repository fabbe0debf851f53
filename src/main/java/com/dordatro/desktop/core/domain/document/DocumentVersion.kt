/*
 * Carries per-version metadata of a document; optional fields default to null, the PII state to
 * PENDING and the structure version to 0.
 */
package com.dordatro.desktop.core.domain.document

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.PiiState
import java.time.Instant

/** One stored content state of a document. */
data class DocumentVersion(
    val id: DocumentVersionId,
    val documentId: DocumentId,
    val contentSha256: String,
    val fileSizeBytes: Long,
    val importedRelativePath: String,
    val extractorId: String,
    val extractorVersion: Int,
    val createdAt: Instant,
    val structureVersion: Int = 0,
    val language: String? = null,
    val piiState: PiiState = PiiState.PENDING,
    val piiDetectorVersion: String? = null,
    val sourceRevisionId: String? = null,
) {
    companion object {
        /**
         * structureVersion defaults to 0, not this value, so an instance built without passing it
         * is not marked with the current structure version.
         */
        const val CURRENT_STRUCTURE_VERSION = 2
    }
}
