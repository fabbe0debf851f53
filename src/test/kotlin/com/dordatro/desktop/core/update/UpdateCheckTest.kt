/*
 * The update check, polling and download run against an in-process HttpServer on a loopback port
 * the system picks. The server serves a manifest that counts its requests, a signature that is
 * expected not to verify against the production trust root, and a fixed artifact. Every test
 * builds its coordinator over one shared HTTP client, UpdateStore and UpdateDownloader in a
 * temporary directory. After each test, stop cancels the scope, closes the client and stops the
 * server.
 */
package com.dordatro.desktop.core.update

import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.core.settings.UpdatesConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The update check, polling and download as the update components wire them, against a local feed. */
class UpdateCheckTest {
    /**
     * Counts manifest requests only, not signature requests, so the polling test can tell that the
     * feed was reached.
     */
    private val manifestHits = AtomicInteger()
    private val artifact = "installer bytes".toByteArray()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // HttpServer matches contexts by path prefix, so this one context also serves the
        // manifest's .sig path and returns the signature body for it.
        createContext("/updates.json") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".sig")) {
                "bm90IGEgc2lnbmF0dXJl".toByteArray()
            } else {
                manifestHits.incrementAndGet()
                """{"schemaVersion":1,"version":"9.0.0","artifacts":{"macos-arm64":{"url":"https://downloads.example/a.zip","sizeBytes":15,"sha256":"${"0".repeat(64)}"}}}""".toByteArray()
            }
            // The length is sent before the body is written, and closing the body in use ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/artifact.zip") { exchange ->
            exchange.sendResponseHeaders(200, artifact.size.toLong())
            exchange.responseBody.use { it.write(artifact) }
        }
        start()
    }
    /**
     * The base URL is built from the port the server was given at startup.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    private val directory = Files.createTempDirectory("updates")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A launch delay of zero lets polling check the feed right after start.
     */
    private val config = UpdatesConfig(manifestUrl = "$base/updates.json", launchDelaySeconds = 0)
    private val logger = ConsoleLogger()
    private val httpClient = createUpdateHttpClient(config)
    private val store = UpdateStore(directory.resolve("updates"), Dispatchers.IO)
    /**
     * A single 1 ms retry delay keeps retries from slowing the test.
     */
    private val downloader = UpdateDownloader(httpClient, store, config, Dispatchers.IO, logger, retryDelaysMillis = listOf(1L))

    /**
     * Each call creates a new settings store and checker. The checker verifies only against the
     * production public key, and the local feed's signature is expected not to satisfy it.
     */
    private fun coordinator(): UpdateCoordinator {
        val settings = JsonFileSettingsStore(directory.resolve("settings.json"), Dispatchers.IO, logger)
        val checker = UpdateChecker(
            httpClient = httpClient,
            manifestUrl = config.manifestUrl,
            verifier = UpdateSignatureVerifier(UpdateTrustRoots.production.publicKeyBase64),
            parser = UpdateManifestParser(),
            platform = UpdatePlatform.MACOS_ARM64,
            installedVersion = AppVersion(1, 0, 0),
            settingsStore = settings,
            logger = logger,
            checkMode = UpdateCheckMode.ARTIFACT,
        )
        // The installer is UnsupportedUpdateInstaller and the AppExit callback is empty, so
        // nothing installs or exits from these tests.
        return UpdateCoordinator(
            scope, config, UpdateAvailability.ENABLED, AppVersion(1, 0, 0), checker, downloader,
            UnsupportedUpdateInstaller, store, settings, AppExit { }, logger,
        )
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        httpClient.close()
        server.stop(0)
    }

    @Test
    fun `a manual check of a manifest whose signature does not verify fails and offers nothing`() = runBlocking<Unit> {
        val coordinator = coordinator()
        coordinator.checkNow()
        // Waits up to 10 s for the status flow to reach Failed.
        val status = withTimeout(10_000) { coordinator.status.first { it is UpdateStatus.Failed } }
        assertEquals(UpdateError.SignatureInvalid, (status as UpdateStatus.Failed).error)
        // The failure offers no release.
        assertEquals(null, status.release)
    }

    @Test
    fun `polling checks the feed after the launch delay and a failed quiet check stays idle`() = runBlocking<Unit> {
        val coordinator = coordinator()
        coordinator.start()
        // Waits until the server has served the manifest at least once, then until the status
        // leaves Checking.
        withTimeout(10_000) { while (manifestHits.get() == 0) kotlinx.coroutines.delay(20) }
        val settled = withTimeout(10_000) { coordinator.status.first { it != UpdateStatus.Checking } }
        // A quiet check that fails settles back to Idle, unlike the manual check, which surfaces
        // Failed.
        assertIs<UpdateStatus.Idle>(settled)
    }

    @Test
    fun `a downloaded artifact whose checksum does not match is refused and removed`() = runBlocking<Unit> {
        // This is the hex SHA-256 of different bytes. The size given below matches the served
        // artifact, so only the checksum differs.
        val wrong = MessageDigest.getInstance("SHA-256").digest("other bytes".toByteArray()).joinToString("") { "%02x".format(it) }
        val release = UpdateRelease(
            AppVersion(9, 0, 0), "", UpdatePlatform.MACOS_ARM64,
            UpdateArtifact("$base/artifact.zip", artifact.size.toLong(), wrong),
        )
        val failure = runCatching { downloader.download(release) { _, _ -> } }.exceptionOrNull()
        assertIs<UpdateException>(failure)
        assertEquals(UpdateError.ChecksumMismatch, failure.error)
        // Both the final artifact path and the partial download path are left empty after the
        // refusal.
        assertFalse(Files.exists(store.artifactPath(release)))
        assertFalse(Files.exists(store.partPath(release)))
    }
}
