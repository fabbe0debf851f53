/*
 * Adapts the view model's progress handler into a FlowCollector, so an import progress flow can be
 * collected straight into it.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.ingestion.ImportProgress
import kotlinx.coroutines.flow.FlowCollector

/** Forward every emitted [ImportProgress] to [OnboardingViewModel.onProgress]. */
internal class ProgressCollector(
    private val viewModel: OnboardingViewModel,
) : FlowCollector<ImportProgress> {
    /**
     * The next value is delivered only after onProgress returns.
     */
    override suspend fun emit(value: ImportProgress) = viewModel.onProgress(value)
}
