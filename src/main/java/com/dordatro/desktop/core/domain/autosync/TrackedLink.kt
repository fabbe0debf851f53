/*
 * Immutable record tying a document to a relative path, with its status and choice; size, hash and
 * last-seen time may be absent.
 */
package com.dordatro.desktop.core.domain.autosync

import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.DocumentId
import java.time.Instant

data class TrackedLink(
    val documentId: DocumentId,
    val status: DocumentStatus,
    val relativePath: String,
    val fileSizeBytes: Long?,
    val contentSha256: String?,
    val lastSeenModifiedAt: Instant?,
    val choice: AutoSyncChoice,
)
