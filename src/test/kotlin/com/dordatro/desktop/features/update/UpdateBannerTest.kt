/*
 * Runs the update banner's view model over a real coordinator, checker and downloader, all pointed
 * at an in-process HTTP server that serves a fixed manifest and a signature the production key
 * rejects. A Check Now action travels from view model to coordinator to checker, and the failure
 * comes back as the banner's notice. A second view model built without a coordinator shows the
 * unsupported case. The scope, client and server are torn down after each test.
 */
package com.dordatro.desktop.features.update

import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.core.settings.UpdatesConfig
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.update.UnsupportedUpdateInstaller
import com.dordatro.desktop.core.update.UpdateAvailability
import com.dordatro.desktop.core.update.UpdateCheckMode
import com.dordatro.desktop.core.update.UpdateChecker
import com.dordatro.desktop.core.update.UpdateCoordinator
import com.dordatro.desktop.core.update.UpdateDownloader
import com.dordatro.desktop.core.update.UpdateError
import com.dordatro.desktop.core.update.UpdateManifestParser
import com.dordatro.desktop.core.update.UpdatePlatform
import com.dordatro.desktop.core.update.UpdateSignatureVerifier
import com.dordatro.desktop.core.update.UpdateStore
import com.dordatro.desktop.core.update.UpdateTrustRoots
import com.dordatro.desktop.core.update.createUpdateHttpClient
import com.dordatro.desktop.features.awaitState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The update banner's view model over the update coordinator, against a local feed whose
 * manifest signature does not verify: the check fails and no release is offered.
 */
class UpdateBannerTest {
    /**
     * Port 0 lets the system pick a free port, read back through server.address for the manifest
     * URL. HttpServer matches contexts by path prefix, so a request for /updates.json.sig also
     * reaches this handler, which tells the two apart by the suffix.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/updates.json") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".sig")) "bm90IGEgc2lnbmF0dXJl" else
                """{"schemaVersion":1,"version":"9.0.0","artifacts":{"macos-arm64":{"url":"https://downloads.example/a.zip","sizeBytes":15,"sha256":"${"0".repeat(64)}"}}}"""
            val bytes = body.toByteArray()
            // The exact byte count is sent as the content length, then the body is written and
            // closed to finish the exchange.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val directory = Files.createTempDirectory("update-banner")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val config = UpdatesConfig(manifestUrl = "http://127.0.0.1:${server.address.port}/updates.json", launchDelaySeconds = 0)
    private val httpClient = createUpdateHttpClient(config)

    @AfterTest
    fun stop() {
        scope.cancel()
        httpClient.close()
        server.stop(0)
    }

    @Test
    fun `Check Now reports a manifest that does not verify, and without an updater updates are unsupported`() {
        val settings = JsonFileSettingsStore(directory.resolve("settings.json"), Dispatchers.IO, QuietLogger)
        val store = UpdateStore(directory.resolve("updates"), Dispatchers.IO)
        // The verifier holds the production public key, so the served signature cannot verify. The
        // platform MACOS_ARM64 matches the manifest's only artifact, and 1.0.0 is below its 9.0.0.
        val checker = UpdateChecker(
            httpClient = httpClient,
            manifestUrl = config.manifestUrl,
            verifier = UpdateSignatureVerifier(UpdateTrustRoots.production.publicKeyBase64),
            parser = UpdateManifestParser(),
            platform = UpdatePlatform.MACOS_ARM64,
            installedVersion = AppVersion(1, 0, 0),
            settingsStore = settings,
            logger = QuietLogger,
            checkMode = UpdateCheckMode.ARTIFACT,
        )
        // The download retry delay is one millisecond, the installer is
        // UnsupportedUpdateInstaller, and AppExit does nothing.
        val coordinator = UpdateCoordinator(
            scope, config, UpdateAvailability.ENABLED, AppVersion(1, 0, 0), checker,
            UpdateDownloader(httpClient, store, config, Dispatchers.IO, QuietLogger, retryDelaysMillis = listOf(1L)),
            UnsupportedUpdateInstaller, store, settings, AppExit { }, QuietLogger,
        )
        val update = UpdateViewModel(scope, coordinator)
        assertEquals("1.0.0", update.uiState.value.currentVersion)

        update.onAction(UpdateAction.CheckNow)
        val failed = awaitState(update.uiState) { it.notice is UpdateNotice.Failed }
        // The check ends in SignatureInvalid rather than offering 9.0.0.
        assertEquals(UpdateNotice.Failed(UpdateError.SignatureInvalid), failed.notice)
        // No release is known, so the banner stays hidden and another check may be asked for.
        assertEquals(null, failed.bar)
        assertEquals(true, failed.checkEnabled)

        // With no coordinator, the view model reports Unsupported at once and disables Check Now.
        val none = UpdateViewModel(scope, null)
        assertEquals(UpdateNotice.Unsupported(), none.uiState.value.notice)
        assertEquals(false, none.uiState.value.checkEnabled)
    }
}
