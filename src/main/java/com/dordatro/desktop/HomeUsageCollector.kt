/*
 * Turns each home UI state into usage labels, sending the brain total on every emission and the
 * document total only when it is known.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.features.home.HomeUiState

import kotlinx.coroutines.flow.FlowCollector

// Reports the home counts as size buckets.
internal class HomeUsageCollector(
    private val dependencies: AppDependencies,
) : FlowCollector<HomeUiState> {
    override suspend fun emit(home: HomeUiState) {
        dependencies.usage.label(ReportContext.Label.BRAINS, ReportContext.countBucket(home.brainTotal))
        // A null document total skips the documents label for that emission.
        home.documentTotal?.let { documents ->
            dependencies.usage.label(ReportContext.Label.DOCUMENTS, ReportContext.countBucket(documents))
        }
    }
}
