package com.dordatro.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupState
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.ReportingComponents
import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.ui.components.ContactRequest

fun main() {
    // Reporting is optional: when this returns null, the app runs with UsageReporter.None and
    // there is nothing to close on exit.
    val reporting: ReportingComponents? = ReportingComponents.createOrNull()

    application {
        // Remembered so recomposition reuses one runtime instead of building new dependencies.
        val runtime = remember {
            AppRuntime { logger: Logger ->
                AppDependencies.create(
                    logger = logger,
                    usage = reporting?.usage ?: UsageReporter.None,
                )
            }
        }

        DisposableEffect(runtime) {
            runtime.start()
            onDispose {
                // Stop the runtime before closing reporting, so nothing it does while shutting
                // down reports through a closed reporter.
                runtime.stop()
                reporting?.close()
            }
        }

        var quitRequested by remember { mutableStateOf(false) }
        var contactRequest by remember { mutableStateOf<ContactRequest?>(null) }

        // Once the app is ready, quitting goes through a confirmation instead of exiting at once.
        val requestQuit: () -> Unit = remember(runtime) {
            {
                if (runtime.startup.value is AppStartupState.Ready) {
                    quitRequested = true
                } else {
                    exitApplication()
                }
            }
        }

        Window(onCloseRequest = requestQuit) {
            DisposableEffect(runtime) {
                // The foreground handle is set only when dependencies exist at the moment the
                // window first composes, and is cleared when the window leaves composition.
                runtime.dependencies?.let {
                    it.windowForeground = WindowForeground.of(window, it.logger)
                }
                onDispose {
                    runtime.dependencies?.windowForeground = null
                }
            }

            StartupScreen(
                runtime = runtime,
                onContactRequest = { contactRequest = it },
            ) {
                ReadyScreen(
                    runtime = runtime,
                    onContactRequest = { contactRequest = it },
                )
            }
        }
    }
}
