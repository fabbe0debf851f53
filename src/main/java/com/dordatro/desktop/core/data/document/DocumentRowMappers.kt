/*
 * Converts database row objects for documents, list entries, versions and chunks into domain
 * objects. Stored status and PII-state strings go through strict lookups, and any unrecognised
 * value throws DocumentException(DocumentError.DatabaseFailure) instead of yielding a default.
 * Numeric columns are converted with toInt(). Chunk heading paths and anchors are decoded by the
 * shared serialization helpers. Because the mappers can throw, callers reading rows must be ready
 * for a DocumentException on data they did not write themselves.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.database.mapping.AnchorSerialization
import com.dordatro.desktop.core.database.mapping.HeadingPathSerialization
import com.dordatro.desktop.core.domain.document.Document as DomainDocument
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.PiiState
import com.dordatro.desktop.database.workspace.Document
import com.dordatro.desktop.database.workspace.Document_chunk
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.SelectDocumentEntriesForBrain

/**
 * Exact stored spellings that documentStatusFrom matches; a row whose status column holds any
 * other text fails to map.
 */
internal const val DOCUMENT_STATUS_IMPORTING = "IMPORTING"
internal const val DOCUMENT_STATUS_READY = "READY"
internal const val DOCUMENT_STATUS_FAILED = "FAILED"
internal const val DOCUMENT_STATUS_MISSING_AT_SOURCE = "MISSING_AT_SOURCE"

/**
 * Only a FAILED row uses failureCode; for the other statuses it is ignored. For example, ("READY",
 * "X") gives Ready, and ("FAILED", null) gives Failed(DocumentError.DatabaseFailure.code).
 */
internal fun documentStatusFrom(status: String, failureCode: String?): DocumentStatus = when (status) {
    DOCUMENT_STATUS_IMPORTING -> DocumentStatus.Importing
    DOCUMENT_STATUS_READY -> DocumentStatus.Ready
    DOCUMENT_STATUS_MISSING_AT_SOURCE -> DocumentStatus.MissingAtSource
    // A FAILED row with a null failure code still maps to a Failed status, using the
    // DatabaseFailure code as a fallback.
    DOCUMENT_STATUS_FAILED -> DocumentStatus.Failed(failureCode ?: DocumentError.DatabaseFailure.code)
    else -> throw DocumentException(DocumentError.DatabaseFailure)
}

/**
 * A null latest_version_id stays null rather than being wrapped. Mapping throws if the status
 * column is not one of the four known values.
 */
internal fun Document.toDomain(): DomainDocument = DomainDocument(
    id = DocumentId(id),
    brainId = BrainId(brain_id),
    displayName = display_name,
    mediaType = media_type,
    originalExtension = original_extension,
    latestVersionId = latest_version_id?.let(::DocumentVersionId),
    status = documentStatusFrom(status, failure_code),
    createdAt = created_at,
    updatedAt = updated_at,
)

internal fun SelectDocumentEntriesForBrain.toEntry(): DocumentListEntry = DocumentListEntry(
    document = DomainDocument(
        id = DocumentId(id),
        brainId = BrainId(brain_id),
        displayName = display_name,
        mediaType = media_type,
        originalExtension = original_extension,
        latestVersionId = latest_version_id?.let(::DocumentVersionId),
        status = documentStatusFrom(status, failure_code),
        createdAt = created_at,
        updatedAt = updated_at,
    ),
    fileSizeBytes = latest_size_bytes,
    originUri = origin_uri,
)

/**
 * extractor_version and structure_version are converted with toInt(). piiStateFrom makes the whole
 * mapping throw on an unknown PII state.
 */
internal fun Document_version.toDomain(): DocumentVersion = DocumentVersion(
    id = DocumentVersionId(id),
    documentId = DocumentId(document_id),
    contentSha256 = content_sha256,
    fileSizeBytes = file_size_bytes,
    importedRelativePath = imported_relative_path,
    extractorId = extractor_id,
    extractorVersion = extractor_version.toInt(),
    createdAt = created_at,
    structureVersion = structure_version.toInt(),
    language = language,
    piiState = piiStateFrom(pii_state),
    piiDetectorVersion = pii_detector_version,
    sourceRevisionId = source_revision_id,
)

/**
 * Maps a stored name to PiiState. Any name that is not an enum constant becomes a
 * DocumentException(DatabaseFailure), and the IllegalArgumentException is not attached as the
 * cause.
 */
internal fun piiStateFrom(value: String): PiiState =
    try {
        // valueOf needs an exact, case-sensitive constant name.
        PiiState.valueOf(value)
    } catch (_: IllegalArgumentException) {
        throw DocumentException(DocumentError.DatabaseFailure)
    }

/**
 * Each anchor is stored as a pair of columns, a type and its data, and both are passed together to
 * AnchorSerialization.decode.
 */
internal fun Document_chunk.toDomain(): DocumentChunk = DocumentChunk(
    id = DocumentChunkId(id),
    documentId = DocumentId(document_id),
    documentVersionId = DocumentVersionId(document_version_id),
    brainId = BrainId(brain_id),
    chunkIndex = chunk_index.toInt(),
    text = text,
    headingPath = HeadingPathSerialization.decode(heading_path),
    startAnchor = AnchorSerialization.decode(start_anchor_type, start_anchor_data),
    endAnchor = AnchorSerialization.decode(end_anchor_type, end_anchor_data),
    characterCount = character_count.toInt(),
)
