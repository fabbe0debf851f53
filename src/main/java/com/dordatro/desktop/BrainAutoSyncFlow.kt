/*
 * Turns the settings flow into a Boolean flow for one brain id, checking every settings value
 * through BrainAutoSyncCollector; equal results are passed on again rather than dropped.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BrainAutoSyncFlow(
    private val settingsFlow: Flow<AppSettings>,
    private val brainId: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        settingsFlow.collect(
            BrainAutoSyncCollector(
                downstream = collector,
                brainId = brainId,
            ),
        )
    }
}
