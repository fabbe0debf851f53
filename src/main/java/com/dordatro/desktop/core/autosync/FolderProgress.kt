package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId

/**
 * Live progress of the files a pass is adding from one folder: [done] of [total], of which
 * [alreadyHere] turned out to be in the brain already.
 */
data class FolderProgress(
    val folderId: AutoSyncFolderId,
    val done: Int,
    val total: Int,
    val alreadyHere: Int,
)
