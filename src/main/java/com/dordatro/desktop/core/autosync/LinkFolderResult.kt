/*
 * Names the four outcomes of LinkFolder.link; only Linked carries data.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId

/** Result of [LinkFolder]. */
sealed interface LinkFolderResult {
    data class Linked(val id: AutoSyncFolderId) : LinkFolderResult
    data object NotAFolder : LinkFolderResult
    data object AlreadyLinked : LinkFolderResult
    /**
     * Also returned when the picked folder contains an existing link.
     */
    data object InsideLinked : LinkFolderResult
}
