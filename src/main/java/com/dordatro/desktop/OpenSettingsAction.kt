/*
 * Adapts the shell view model's openSettings into a function that opens the given pane.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel

internal class OpenSettingsAction(
    private val viewModel: AppShellViewModel,
) : (SettingsPane) -> Unit {
    override fun invoke(pane: SettingsPane) = viewModel.openSettings(pane)
}
