package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.reporting.UsageEvent
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * Mirrors each [AssetInstallState] into the setup line and tracks how long the download took,
 * from the first Downloading state to Done. [downloadStartedAt] holds the start time between
 * emissions and is cleared once the install is done.
 */
internal class InstallStateCollector(
    private val viewModel: OnboardingViewModel,
    private val downloadStartedAt: Ref.ObjectRef<Instant?>,
) : FlowCollector<AssetInstallState> {
    /**
     * Runs for every emission, so the setup line reflects intermediate states, not only the final
     * one.
     */
    override suspend fun emit(value: AssetInstallState) {
        viewModel._state.update { it.copy(setup = viewModel.setupLine(value)) }
        // Only the first Downloading state sets the start; later progress emissions keep it, so
        // the duration spans the whole download.
        if (value is AssetInstallState.Downloading && downloadStartedAt.element == null) {
            downloadStartedAt.element = viewModel.clock.instant()
        }
        if (value == AssetInstallState.Done) {
            // Done with no earlier Downloading state tracks nothing.
            downloadStartedAt.element?.let { viewModel.usage.track(UsageEvent.SetupDownloadFinished(viewModel.secondsSince(it))) }
            // Clearing lets a later download time itself afresh.
            downloadStartedAt.element = null
        }
    }
}
