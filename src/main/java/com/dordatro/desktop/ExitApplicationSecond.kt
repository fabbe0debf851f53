/*
 * Wraps an ApplicationScope as a () -> Unit whose call exits the application.
 */
package com.dordatro.desktop

import androidx.compose.ui.window.ApplicationScope

/** Quits the application. */
internal class ExitApplicationSecond(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override operator fun invoke() {
        receiver.exitApplication()
    }
}
