package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice

// The tracking rule, in one place: On/Off win; Follows defers to the
// containing source folder's setting, else to the brain's own.
public object AutoSyncPolicy {

    /**
     * @param folderEnabled the live auto-sync setting of the containing
     * source folder, or `null` when the item belongs to no folder.
     * @param brainOn the brain's own auto-sync default.
     */
    public fun isTracked(
        choice: AutoSyncChoice,
        folderEnabled: Boolean?,
        brainOn: Boolean,
    ): Boolean = when (choice) {
        AutoSyncChoice.On -> true
        AutoSyncChoice.Off -> false
        // A folder's setting, even false, overrides the brain's. Follows with the folder off and
        // the brain on is untracked.
        AutoSyncChoice.Follows -> folderEnabled ?: brainOn
    }
}
