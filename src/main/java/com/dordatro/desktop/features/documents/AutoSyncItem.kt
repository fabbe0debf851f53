package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice

/**
 * One brain's stored auto-sync choice plus its resolved effective state and whether a folder is linked.
 */
data class AutoSyncItem(
    val choice: AutoSyncChoice,
    /** The resolved on/off state. */
    val effectiveOn: Boolean,
    /** Whether the brain has a linked folder at all. */
    val folderLinked: Boolean,
)
