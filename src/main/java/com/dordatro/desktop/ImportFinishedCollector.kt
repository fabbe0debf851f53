/*
 * Handles each finished document import. It always records a usage event with the ready and failed
 * counts. Unless the announcement is disabled or onboarding is up, it then shows an
 * indexing-finished announcement, which may carry an action to ask the imported brains.
 */
package com.dordatro.desktop

import androidx.compose.runtime.State

import com.dordatro.desktop.app.announcements.AnnouncementAction
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.settings.AnnouncementsConfig
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.StatusKind

import kotlinx.coroutines.flow.FlowCollector

internal class ImportFinishedCollector(
    private val dependencies: AppDependencies,
    private val announcementsConfig: AnnouncementsConfig,
    private val onboardingUpDelegate: State<Boolean>,
    private val askViewModel: AskViewModel,
    private val shellViewModel: AppShellViewModel,
) : FlowCollector<ImportActivityTracker.Finished> {
    override suspend fun emit(done: ImportActivityTracker.Finished) {
        dependencies.usage.track(
            UsageEvent.DocumentsAdded(
                ready = done.ready,
                failed = done.failed,
            ),
        )
        if (!announcementsConfig.indexingFinished.enabled) return
        // The Compose state is read on every emission, so if onboarding is up at that moment no
        // announcement is shown, although usage was already tracked.
        if (onboardingUpDelegate.value) return
        val finishedAnnouncement = announcementsConfig.indexingFinished
        // The Ask Brain button is offered only when the import touched at least one brain and the
        // config turns the button on; otherwise action stays null.
        val askBrainIds = done.brainIds.takeIf { it.isNotEmpty() && finishedAnnouncement.askButton }
        val action =
            askBrainIds?.let { brainIds ->
                AnnouncementAction(label = "Ask Brain") {
                    askViewModel.preselectBrains(brainIds)
                    shellViewModel.navigateTo(AppDestination.Ask)
                }
            }
        // If no document became ready, for example ready 0 and failed 3, the announcement is a
        // warning; ready 1 with failed 3 still shows as Ok.
        dependencies.announcements.show(
            text = Strings.indexingFinished(done.ready, done.failed),
            kind = if (done.ready == 0) StatusKind.Warn else StatusKind.Ok,
            action = action,
            visibleSeconds = finishedAnnouncement.visibleSeconds,
        )
    }
}
