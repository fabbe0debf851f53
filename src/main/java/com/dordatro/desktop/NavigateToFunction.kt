/*
 * Wraps the shell view model's navigateTo in a function object, so navigation can be handed out as
 * an (AppDestination) -> Unit callback.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel

internal class NavigateToFunction(private val viewModel: AppShellViewModel) : (AppDestination) -> Unit {
    override fun invoke(destination: AppDestination) {
        viewModel.navigateTo(destination)
    }
}
