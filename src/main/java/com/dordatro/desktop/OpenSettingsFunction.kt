/*
 * Wraps the shell view model's openSettings in a (SettingsPane) -> Unit function object, letting
 * callbacks open a given settings pane.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel

internal class OpenSettingsFunction(private val viewModel: AppShellViewModel) : (SettingsPane) -> Unit {
    override fun invoke(pane: SettingsPane) {
        viewModel.openSettings(pane)
    }
}
