package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.reporting.ReportContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Feeds usage reporting: when nav lands on a screen, update the usage sink's `screen` label via
 * [AppShellViewModel.usage].
 */
internal class ScreenUsageCollector(private val viewModel: AppShellViewModel) : FlowCollector<AppDestination> {
    override suspend fun emit(current: AppDestination) {
        // Each emission overwrites the screen label, so it always reflects the latest destination.
        viewModel.usage.label(ReportContext.Label.SCREEN, screenName(current))
    }
}
