/*
 * Sealed set of auto-sync user actions, so a `when` over them can be exhaustive with no else
 * branch.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId

sealed interface AutoSyncAction {
  data class BrainToggled(val on: Boolean) : AutoSyncAction
  data object SyncNowClicked : AutoSyncAction
  data object LinkFolderClicked : AutoSyncAction
  data class FolderToggled(val id: AutoSyncFolderId, val enabled: Boolean) : AutoSyncAction
  data class UnlinkClicked(val id: AutoSyncFolderId) : AutoSyncAction
  /**
   * Unlinking takes two actions, a click and then a confirmation, and both name the folder by id.
   */
  data class UnlinkConfirmed(val id: AutoSyncFolderId) : AutoSyncAction
  data object DialogDismissed : AutoSyncAction
  data object ErrorDismissed : AutoSyncAction
}
