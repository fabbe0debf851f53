/*
 * Wraps the shell view model's resetTextScale in a no-argument function object for callbacks.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel

internal class ResetTextScaleFunction(private val viewModel: AppShellViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resetTextScale()
    }
}
