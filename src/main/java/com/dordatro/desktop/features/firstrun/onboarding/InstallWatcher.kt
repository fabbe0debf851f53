package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.assets.AssetInstallState
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.internal.Ref

/**
 * Watch the asset install, mirror its [AssetInstallState] into the setup line, and track the
 * download duration when the install completes.
 */
internal suspend fun watchInstall(
    viewModel: OnboardingViewModel,
    installState: StateFlow<AssetInstallState>,
) {
    // Start time of the current download, shared across emissions of the collector.
    val downloadStartedAt = Ref.ObjectRef<Instant?>()
    // Collecting a StateFlow never completes normally; this suspends until the calling coroutine
    // is cancelled.
    installState.collect(InstallStateCollector(viewModel, downloadStartedAt))
}
