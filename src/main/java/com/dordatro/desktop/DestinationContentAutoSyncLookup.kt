/*
 * A lookup from brain id to auto-sync view model that returns null for every id.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.autosync.AutoSyncViewModel

internal object DestinationContentAutoSyncLookup : (BrainId) -> AutoSyncViewModel? {
    override fun invoke(brainId: BrainId): AutoSyncViewModel? = null
}
