/*
 * Immutable record of a folder linked to a brain for auto sync, with an optional last scan time
 * and status.
 */
package com.dordatro.desktop.core.domain.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.BrainId
import java.time.Instant

data class AutoSyncFolder(
    val id: AutoSyncFolderId,
    val brainId: BrainId,
    val rootPath: String,
    val enabled: Boolean,
    val createdAt: Instant,
    val lastScanAt: Instant?,
    val lastStatus: FolderStatus,
)
