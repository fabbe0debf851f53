/*
 * Serves one fixed body from a JDK HttpServer on a free loopback port and installs asset groups
 * into a temporary AssetStore through AssetInstaller and FileDownloader. The first test checks
 * that a file whose SHA-256 matches is installed and leaves nothing missing, while a group with
 * another checksum fails and stays missing. The second checks that the store's install lock is
 * freed when the coroutine holding it is cancelled.
 */
package com.dordatro.desktop.core.assets

import com.dordatro.desktop.core.download.FileDownloader
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Downloading an asset group through the store and installer as AssetComponents wires them, from a local server. */
class AssetInstallTest {
    private val body = "model bytes".toByteArray()
    /**
     * Port 0 lets the OS choose a free port, which the test reads back from server.address.port.
     * Every path answers 200 with the same body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val root = Files.createTempDirectory("assets")
    private val logger = ConsoleLogger()
    private val httpClient = HttpClient(CIO)
    private val store = AssetStore(root, null, emptyList(), Dispatchers.IO, logger)
    /**
     * diskHeadroomBytes 0 and a single 1 ms retry delay keep the downloader's retries short.
     */
    private val downloader = FileDownloader(httpClient, Dispatchers.IO, logger, diskHeadroomBytes = 0L, retryDelaysMillis = listOf(1L))

    private fun group(sha256: String) = AssetGroup(
        id = "test-model",
        purpose = AssetPurpose.SEARCH,
        platform = AssetPlatform.ANY,
        directory = "models/test",
        revision = "1",
        files = listOf(AssetFile("model.bin", sha256, body.size.toLong())),
    )

    @AfterTest
    fun stop() {
        httpClient.close()
        server.stop(0)
    }

    @Test
    fun `a verified download is installed and a checksum mismatch is not`() = runBlocking {
        val installer = AssetInstaller(store, downloader, "http://127.0.0.1:${server.address.port}", logger)
        // The expected checksum is computed from the served body as lowercase hex, so this group
        // passes verification.
        val good = group(MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) })
        assertTrue(installer.install(listOf(good), keepTrying = false))
        assertEquals(AssetInstallState.Done, installer.state.value)
        assertTrue(store.missing(listOf(good)).isEmpty())

        val bad = AssetGroup("other-model", AssetPurpose.SEARCH, AssetPlatform.ANY, "models/other", "1",
            listOf(AssetFile("model.bin", "0".repeat(64), body.size.toLong())))
        // The test expects this group to fail: install returns false with keepTrying off, the
        // state becomes Failed, and the group is still listed as missing.
        assertFalse(installer.install(listOf(bad), keepTrying = false))
        assertIs<AssetInstallState.Failed>(installer.state.value)
        assertEquals(listOf(bad), store.missing(listOf(bad)))
    }

    @Test
    fun `a cancelled install gives the install lock back`() = runBlocking {
        val held = CompletableDeferred<Unit>()
        // The holder takes the lock, signals held, and then suspends until it is cancelled.
        val holder = launch(Dispatchers.IO) {
            store.withInstallLock<Unit> {
                held.complete(Unit)
                awaitCancellation()
            }
        }
        held.await()
        holder.cancelAndJoin()
        // Taking the lock again after the holder is cancelled and joined shows that the cancelled
        // block released it.
        assertEquals(true, store.withInstallLock { true })
    }
}
