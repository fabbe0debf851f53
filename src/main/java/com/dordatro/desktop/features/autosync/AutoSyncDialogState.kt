/*
 * Dialog states for auto-sync; ConfirmUnlink, its only case, carries the folder's id and name.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId

sealed interface AutoSyncDialogState {
  data class ConfirmUnlink(val id: AutoSyncFolderId, val name: String) : AutoSyncDialogState
}
