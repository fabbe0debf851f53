package com.dordatro.desktop

import androidx.compose.ui.window.ApplicationScope

/** Quits the application (the [ApplicationScope] reference). */
internal class ExitApplicationFirst(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override operator fun invoke() {
        // Ends the whole application and closes every window, not just one.
        receiver.exitApplication()
    }
}
