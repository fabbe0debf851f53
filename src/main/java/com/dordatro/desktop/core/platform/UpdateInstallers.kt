package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.update.UnsupportedUpdateInstaller
import com.dordatro.desktop.core.update.UpdateInstaller
import com.dordatro.desktop.core.update.UpdatePlatform
import com.dordatro.desktop.core.update.UpdateStore
import com.dordatro.desktop.core.update.UpdateTrustRoots
import kotlinx.coroutines.CoroutineDispatcher

/** Selects the [com.dordatro.desktop.core.update.UpdateInstaller] for the installed app; composition-only. */
object UpdateInstallers {
    /**
     * The in-place installer for the installed app, chosen by a `when` on the sealed [InstalledApp] and its
     * platform.
     */
    fun forInstalledApp(
        installedApp: InstalledApp,
        store: UpdateStore,
        runner: ProcessRunner,
        trustRoots: UpdateTrustRoots,
        ioDispatcher: CoroutineDispatcher,
        logger: Logger,
    ): UpdateInstaller = when (installedApp) {
        // No installed bundle to replace: stay on the disabled path.
        InstalledApp.NotInstalled -> UnsupportedUpdateInstaller
        // Exhaustive: adding a third InstalledApp fails here rather than silently routing to macOS.
        is InstalledApp.Installed -> when (installedApp.platform) {
            // Only macOS installs in place; Windows has no in-place installer.
            UpdatePlatform.MACOS_ARM64 -> MacUpdateInstaller(
                installedApp.root, store, runner, trustRoots, ioDispatcher, logger,
            )
            // This `when` is exhaustive over UpdatePlatform, so a new platform value won't compile
            // until it is given an installer here.
            UpdatePlatform.WINDOWS_X64 -> UnsupportedUpdateInstaller
        }
    }
}
