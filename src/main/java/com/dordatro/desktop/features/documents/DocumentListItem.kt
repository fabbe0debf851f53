/*
 * Holds the data for one document row: its id, display name, type label, optional size and status,
 * plus an optional note, origin, update time and auto-sync detail.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.ids.DocumentId
import java.time.Instant

/**
 * Callers must pass id, displayName, typeLabel, fileSizeBytes and status; fileSizeBytes may be
 * null but has no default, while the other four fields default to null.
 */
data class DocumentListItem(
    val id: DocumentId,
    val displayName: String,
    val typeLabel: String,
    val fileSizeBytes: Long?,
    val status: DocumentItemStatus,
    /** Optional note shown alongside the status. */
    val note: DocumentNote? = null,
    val originUri: String? = null,
    val updatedAt: java.time.Instant? = null,
    val autoSync: AutoSyncItem? = null,
)
