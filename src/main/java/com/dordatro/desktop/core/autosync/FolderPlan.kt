package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.ScannedFile
import com.dordatro.desktop.core.domain.autosync.TrackedLink

/**
 * What one scan of a linked folder asks for, as [AutoSyncPlanner] decides it: files to add,
 * changed links to check, missing links whose file is back, links whose file is gone, and how
 * many files were unchanged or skipped.
 */
data class FolderPlan(
    val toAdd: List<ScannedFile>,
    val toCheck: List<LinkedFile>,
    val toRevive: List<LinkedFile>,
    val toMarkMissing: List<TrackedLink>,
    val unchanged: Int,
    val skipped: Int,
)
