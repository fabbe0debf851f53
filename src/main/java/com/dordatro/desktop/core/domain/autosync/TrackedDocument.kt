/*
 * Immutable record of one document's auto-sync tracking state: its status, current version, size,
 * content hash, origin and choice, plus where it sits in a watched folder.
 */
package com.dordatro.desktop.core.domain.autosync

import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.SourceType
import java.time.Instant

/**
 * Folder id, relative path, last-seen time, error code and folder-enabled flag are all nullable,
 * so a document can be held without any folder details.
 */
data class TrackedDocument(
    val documentId: DocumentId,
    val status: DocumentStatus,
    val versionId: DocumentVersionId,
    val fileSizeBytes: Long,
    val contentSha256: String,
    val originalModifiedAt: Instant?,
    val originType: SourceType,
    val originUri: String,
    val choice: AutoSyncChoice,
    val folderId: AutoSyncFolderId?,
    val relativePath: String?,
    val lastSeenModifiedAt: Instant?,
    val lastErrorCode: String?,
    val folderEnabled: Boolean?,
)
