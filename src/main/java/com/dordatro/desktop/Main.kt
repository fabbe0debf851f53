package com.dordatro.desktop

import androidx.compose.ui.window.application
import com.dordatro.desktop.app.composition.ReportingComponents
import com.dordatro.desktop.core.logging.FileLogger
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.core.platform.SingleInstanceLock
import com.dordatro.desktop.core.platform.UnixSocketDirectory
import com.dordatro.desktop.core.product.BackendEnvironment
import java.nio.file.Path
import kotlin.system.exitProcess

// Held for the lifetime of the process so no second copy can start.
private var instanceLock: SingleInstanceLock? = null

/**
 * Grace period before the process exits after an update.
 */
private const val UPDATE_EXIT_GRACE_MILLIS = 5_000L

private fun setMacAppProperties() {
    // The native window follows the OS appearance. Must be set before the first AWT/Swing init.
    System.setProperty("apple.awt.application.appearance", "system")
    // Process-level app name; staging gets its own name.
    val appName =
        if (BackendEnvironment.current == BackendEnvironment.Production) {
            "Nimbus Desk"
        } else {
            "Nimbus Desk Staging"
        }
    System.setProperty("apple.awt.application.name", appName)
}

@Suppress("MagicNumber")
public fun main() {
    // This runs first so the appearance and name properties are set before any AWT or Compose
    // window code runs.
    setMacAppProperties()
    val socketDirectory = UnixSocketDirectory.configure()
    LocalDeviceDefaults.warm()

    // Debug reset runs before anything reads the app data directory.
    val (debugReset, debugResetOutcome) = debugResetAtStart()
    val appDataDirectory = AppDataDirectory().resolve()
    val fileLogger = FileLogger.inAppData(appDataDirectory)
    // The reset runs before the file logger exists, so its outcome is held and logged here once
    // the logger is open.
    logDebugReset(fileLogger, debugResetOutcome)
    if (socketDirectory != null) {
        fileLogger.info("unix_socket_dir_set")
    }
    // Second-copy guard before the UI starts.
    when (val outcome = SingleInstanceLock.tryAcquire(appDataDirectory)) {
        is SingleInstanceLock.Outcome.Acquired -> {
            // Stored in the top-level field so the lock stays referenced until the process ends.
            instanceLock = outcome.lock
        }

        SingleInstanceLock.Outcome.HeldByAnotherCopy -> {
            fileLogger.info("app_second_copy_exit")
            // Exits with status 0 before reporting or the UI start, so a second copy leaves
            // nothing running.
            exitProcess(0)
        }

        // instanceLock stays null here, so two copies may share the app data directory.
        SingleInstanceLock.Outcome.Unavailable -> {
            // Degraded isolation: the app still opens, but we warn.
            fileLogger.warn("app_instance_lock_unavailable")
        }
    }
    // Reporting comes online before the UI, sharing the same file logger.
    val reporting =
        ReportingComponents.start(
            appDataDirectory = appDataDirectory,
            diagnosticLogger = fileLogger,
        )

    application {
        applicationContent(
            reporting = reporting,
            fileLogger = fileLogger,
            debugReset = debugReset,
            applicationScope = this,
        )
    }
}
