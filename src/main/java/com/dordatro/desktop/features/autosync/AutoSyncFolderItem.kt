/*
 * Immutable data for one auto-sync folder: identity, name, path, on/off flag, status, and the last
 * scan time, which may be null.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import java.time.Instant

data class AutoSyncFolderItem(
  val id: AutoSyncFolderId,
  val name: String,
  val path: String,
  val enabled: Boolean,
  val status: FolderStatus,
  val lastScanAt: Instant?,
)
