/*
 * Immutable record pairing an auto-sync choice with an optional folder id and enabled flag.
 */
package com.dordatro.desktop.core.domain.autosync

import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId

data class TrackedRow(
    val choice: AutoSyncChoice,
    val folderId: AutoSyncFolderId?,
    val folderEnabled: Boolean?,
)
