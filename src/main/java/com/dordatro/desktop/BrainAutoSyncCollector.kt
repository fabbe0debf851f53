/*
 * Maps each settings value to whether brainId appears in its autoSyncBrainIds, emitting one
 * Boolean downstream per settings value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class BrainAutoSyncCollector(
    private val downstream: FlowCollector<Boolean>,
    private val brainId: String,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(brainId in value.autoSyncBrainIds)
    }
}
