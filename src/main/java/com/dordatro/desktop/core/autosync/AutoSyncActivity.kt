/*
 * Holds observable autosync state: the current folder progress, or null, and the latest pass
 * summary per brain. Writers call progress and finished, and readers collect the read-only flows.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.PassSummary
import com.dordatro.desktop.core.domain.ids.BrainId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AutoSyncActivity {
    private val folderProgressState = MutableStateFlow<FolderProgress?>(null)
    val folderProgress: StateFlow<FolderProgress?> = folderProgressState.asStateFlow()
    private val lastSummariesState = MutableStateFlow<Map<BrainId, PassSummary>>(emptyMap())
    val lastSummaries: StateFlow<Map<BrainId, PassSummary>> = lastSummariesState.asStateFlow()
    fun progress(progress: FolderProgress?) { folderProgressState.value = progress }
    fun finished(brainId: BrainId, summary: PassSummary) {
        // update retries the map addition atomically against concurrent writers, and a repeated
        // brainId replaces its earlier summary rather than adding an entry.
        lastSummariesState.update { it + (brainId to summary) }
    }
}
