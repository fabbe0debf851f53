/*
 * Feeds every home UI state into a HomeUsageCollector; run returns only when that collection ends
 * or is cancelled.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.features.home.HomeViewModel

internal class HomeUsageReporter(
    private val homeViewModel: HomeViewModel,
    private val dependencies: AppDependencies,
) {
    suspend fun run() {
        homeViewModel.uiState.collect(HomeUsageCollector(dependencies))
    }
}
