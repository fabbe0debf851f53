/*
 * Forwards each state the coordinator emits into the settings view model; observe suspends while
 * collection runs.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.SyncComponents

internal class CoordinatorObserver(
    private val built: SyncComponents,
    private val viewModel: SyncSettingsViewModel,
) {

    suspend fun observe() {
        built.coordinator.observeState().collect(SyncStateCollector(viewModel))
    }
}
