/*
 * Suspends while the import tracker's finished flow keeps emitting. Each finished import goes to
 * one ImportFinishedCollector, built once from the given dependencies, announcement config,
 * onboarding state and view models.
 */
package com.dordatro.desktop

import androidx.compose.runtime.State

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.settings.AnnouncementsConfig
import com.dordatro.desktop.features.ask.AskViewModel

internal suspend fun collectFinishedImports(
    dependencies: AppDependencies,
    announcementsConfig: AnnouncementsConfig,
    onboardingUpDelegate: State<Boolean>,
    askViewModel: AskViewModel,
    shellViewModel: AppShellViewModel,
) {
    // collect does not return until the flow completes or the calling coroutine is cancelled.
    dependencies.importActivity.finished.collect(
        ImportFinishedCollector(
            dependencies = dependencies,
            announcementsConfig = announcementsConfig,
            onboardingUpDelegate = onboardingUpDelegate,
            askViewModel = askViewModel,
            shellViewModel = shellViewModel,
        ),
    )
}
