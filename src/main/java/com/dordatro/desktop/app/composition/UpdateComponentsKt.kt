/*
 * Builds the update subsystem. It first picks an availability from the detected installation, its
 * platform, the feed flag, the version and `updates.enabled`, then creates the checker, downloader
 * and installer around one HTTP client and one update store, and hands them all to an
 * `UpdateCoordinator`. The availability also sets the checker's check mode through `checkModeFor`.
 * The HTTP client is returned inside `UpdateComponents`, so the caller has to call `close` when it
 * is done with the updater.
 */
@file:JvmName("UpdateComponentsKt")

package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.platform.InstalledApp
import com.dordatro.desktop.core.platform.InstalledApps
import com.dordatro.desktop.core.platform.MicrosoftStorePageOpener
import com.dordatro.desktop.core.platform.ProcessBuilderRunner
import com.dordatro.desktop.core.platform.UpdateInstallers
import com.dordatro.desktop.core.product.BackendEnvironment
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.settings.UpdatesConfig
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.update.StorePageOpener
import com.dordatro.desktop.core.update.UpdateAvailability
import com.dordatro.desktop.core.update.UpdateCheckMode
import com.dordatro.desktop.core.update.UpdateChecker
import com.dordatro.desktop.core.update.UpdateCoordinator
import com.dordatro.desktop.core.update.UpdateDownloader
import com.dordatro.desktop.core.update.UpdateManifestParser
import com.dordatro.desktop.core.update.UpdatePlatform
import com.dordatro.desktop.core.update.UpdateSignatureVerifier
import com.dordatro.desktop.core.update.UpdateStore
import com.dordatro.desktop.core.update.UpdateTrustRoots
import com.dordatro.desktop.core.update.createUpdateHttpClient

import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Costruisce l'intero sottosistema aggiornamenti nel composition root.
 *
 *  - Nessuna installazione rilevata -> NOT_INSTALLED.
 *  - Windows (WINDOWS_X64): la disponibilita' la decide [storeAvailability] (STORE_MANAGED o
 *    STORE_NOTICE).
 *  - Altre piattaforme: NOT_INSTALLED se la build non segue il feed aggiornamenti o la versione
 *    e' sconosciuta; altrimenti DISABLED_BY_CONFIG se `updates.enabled` e' falso, ENABLED se no.
 */
fun buildUpdateComponents(
    scope: CoroutineScope,
    config: UpdatesConfig,
    appDataDirectory: Path,
    settingsStore: SettingsStore,
    appExit: AppExit,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    installedApp: InstalledApp = InstalledApps.detect(),
    trustRoots: UpdateTrustRoots = UpdateTrustRoots.production,
    currentVersion: AppVersion = AppVersion.load() ?: AppVersion.UNKNOWN,
    followsUpdateFeed: Boolean = BackendEnvironment.current.followsUpdateFeed,
    storePage: StorePageOpener = MicrosoftStorePageOpener(DesktopSystemBrowserLauncher(logger), logger),
): UpdateComponents {
    // The client is created before the availability is known, so it exists even for NOT_INSTALLED.
    // The checker and downloader share it, and it is released only through
    // `UpdateComponents.close`.
    val httpClient = createUpdateHttpClient(config)
    // Lives under `<appData>/updates`. The same instance goes to the downloader, installer and
    // coordinator, so the installer and coordinator work on the store the downloader fills.
    val store = UpdateStore(appDataDirectory.resolve("updates"), ioDispatcher)
    // Safe cast: null when no installation is detected, which the checker later replaces with a
    // fallback platform.
    val platform = (installedApp as? InstalledApp.Installed)?.platform

    // Branch order matters. The Windows branch comes before the feed, version and config checks,
    // so a Windows install never gets NOT_INSTALLED or DISABLED_BY_CONFIG. For example, Windows
    // with an unknown version gives STORE_MANAGED.
    val availability = when {
        installedApp !is InstalledApp.Installed -> UpdateAvailability.NOT_INSTALLED
        platform == UpdatePlatform.WINDOWS_X64 ->
            storeAvailability(
                config = config,
                currentVersion = currentVersion,
                followsUpdateFeed = followsUpdateFeed,
                logger = logger,
            )
        !followsUpdateFeed -> {
            // La build non segue il feed aggiornamenti: updater spento
            logger.info("update_feed_not_followed")
            UpdateAvailability.NOT_INSTALLED
        }
        // This check precedes the config check. A non-Windows build that follows the feed, with an
        // unknown version and `updates.enabled` false, gives NOT_INSTALLED, not
        // DISABLED_BY_CONFIG.
        currentVersion == AppVersion.UNKNOWN -> {
            logger.warn("update_version_stamp_missing")
            UpdateAvailability.NOT_INSTALLED
        }
        !config.enabled -> UpdateAvailability.DISABLED_BY_CONFIG
        else -> UpdateAvailability.ENABLED
    }

    // Built from the trust roots' public key. The same `trustRoots` is also passed to the
    // installer.
    val verifier = UpdateSignatureVerifier(trustRoots.publicKeyBase64)
    // The checker is built for every availability, including NOT_INSTALLED and STORE_MANAGED. Only
    // its check mode varies.
    val checker = UpdateChecker(
        httpClient = httpClient,
        manifestUrl = config.manifestUrl,
        verifier = verifier,
        parser = UpdateManifestParser(),
        // Senza installazione rilevata si usa MACOS_ARM64 come piattaforma di ripiego
        platform = platform ?: UpdatePlatform.MACOS_ARM64,
        installedVersion = currentVersion,
        settingsStore = settingsStore,
        logger = logger,
        checkMode = checkModeFor(availability),
    )
    val downloader = UpdateDownloader(httpClient, store, config, ioDispatcher, logger)
    // The installer is chosen from `installedApp` itself, so the factory also receives the
    // non-installed case.
    val installer = UpdateInstallers.forInstalledApp(
        installedApp = installedApp,
        store = store,
        runner = ProcessBuilderRunner(),
        trustRoots = trustRoots,
        ioDispatcher = ioDispatcher,
        logger = logger,
    )

    // The coordinator gets both the availability and every collaborator, and it also holds the
    // store and the store-page opener for the Windows branch.
    val coordinator = UpdateCoordinator(
        scope = scope,
        config = config,
        availability = availability,
        currentVersion = currentVersion,
        checker = checker,
        downloader = downloader,
        installer = installer,
        store = store,
        settingsStore = settingsStore,
        appExit = appExit,
        logger = logger,
        storePage = storePage,
    )
    // Logs the final availability and version once wiring succeeds, so the chosen branch can be
    // read after the fact.
    logger.info("update_components_ready", "availability" to availability.name, "version" to currentVersion.toString())
    return UpdateComponents(coordinator, httpClient)
}

/**
 * STORE_NOTICE usa il controllo per la notice dello Store; ogni altra disponibilita' usa il
 * controllo degli artefatti.
 */
private fun checkModeFor(availability: UpdateAvailability): UpdateCheckMode =
    if (availability == UpdateAvailability.STORE_NOTICE) {
        UpdateCheckMode.STORE_NOTICE
    } else {
        UpdateCheckMode.ARTIFACT
    }

/**
 * Ramo Windows Store:
 *  - build che non segue il feed -> STORE_MANAGED;
 *  - versione sconosciuta -> STORE_MANAGED;
 *  - `updates.enabled` falso -> STORE_MANAGED;
 *  - altrimenti -> STORE_NOTICE.
 */
private fun storeAvailability(
    config: UpdatesConfig,
    currentVersion: AppVersion,
    followsUpdateFeed: Boolean,
    logger: Logger,
): UpdateAvailability = when {
    // The checks run in the order feed, version, then config. Each STORE_MANAGED exit logs its own
    // `reason`, so the log shows the first condition that failed.
    !followsUpdateFeed -> {
        logger.info(
            "update_store_managed",
            "reason" to "feed_not_followed",
        )
        UpdateAvailability.STORE_MANAGED
    }
    // Logs the same warning as the non-Windows path, then records why the Store stays in charge.
    currentVersion == AppVersion.UNKNOWN -> {
        logger.warn("update_version_stamp_missing")
        logger.info("update_store_managed", "reason" to "version_unknown")
        UpdateAvailability.STORE_MANAGED
    }
    !config.enabled -> {
        logger.info("update_store_managed", "reason" to "disabled_by_config")
        UpdateAvailability.STORE_MANAGED
    }
    else -> {
        // Reached only when the build follows the feed, the version is known and updates are
        // enabled. `checkModeFor` then switches the checker to the Store notice mode.
        logger.info("update_store_notice_enabled")
        UpdateAvailability.STORE_NOTICE
    }
}
