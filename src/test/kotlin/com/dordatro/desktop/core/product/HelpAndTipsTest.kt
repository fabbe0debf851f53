/*
 * Tests the help notes and chat tips sources against a local HttpServer. Each source starts from
 * content bundled with the app, and loadSaved reads anything cached on disk. refresh downloads,
 * checks and, only on success, replaces current and saves the result, returning whether it did so.
 * The help endpoint serves a signed envelope that does not verify, and the tips endpoint serves
 * whatever tipsBody holds at request time.
 */
package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.network.help.KtorHelpNotesEndpoint
import com.dordatro.desktop.core.network.tips.KtorChatTipsEndpoint
import com.dordatro.desktop.core.settings.ChatTipsConfig
import com.dordatro.desktop.core.settings.HelpNotesConfig
import com.dordatro.desktop.core.update.AppVersion
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Help notes and chat tips as the app wires them: the bundle first, a download only once it is believed. */
class HelpAndTipsTest {
    /**
     * The handler reads this on each request, so a test changes the reply by assigning it between
     * refreshes.
     */
    private var tipsBody = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(KtorHelpNotesEndpoint.PATH) { exchange ->
            val payload = Base64.getEncoder().encodeToString("""{"format":1}""".toByteArray())
            // The envelope has the expected shape with a Base64 payload, but its signature is not
            // one the trust roots accept.
            val body = """{"format":1,"keyId":"help-1","payload":"$payload","signature":"AAAA"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/chat-tips.json") { exchange ->
            val body = tipsBody.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The HttpTimeout plugin is installed because the endpoints set per-request timeouts, which
     * Ktor allows only when the plugin is present.
     */
    private val httpClient = HttpClient(Java) { install(HttpTimeout) }
    private val directory = Files.createTempDirectory("product")
    private val logger = ConsoleLogger()

    @AfterTest
    fun stop() {
        httpClient.close()
        server.stop(0)
    }

    @Test
    fun `the bundled help answers a question and unsigned field notes never replace it`() = runBlocking<Unit> {
        val version = AppVersion.load() ?: AppVersion.UNKNOWN
        val bundled = HelpCorpus.loadBundled("en")
        // The bundled English corpus alone answers the question, with this topic ranked first.
        val found = bundled.search("how do I start the free trial", "en", version)
        assertIs<HelpLookup.Found>(found)
        assertEquals("plan-and-devices", found.topics.first().topic.topicId)

        val source = HelpNotesSource(
            bundled,
            HelpNotesBundle(BackendEnvironment.current.helpTrustRoots, ProductMetadata.CURRENT, "en", version),
            HelpNotesCache.under(directory),
            KtorHelpNotesEndpoint(httpClient, base, 5_000L),
            HelpNotesConfig(),
            logger,
            Dispatchers.IO,
        ).also { it.loadSaved() }

        // The downloaded notes fail verification. As a result, refresh returns false, the bundled
        // corpus stays the same instance and nothing is cached.
        assertFalse(source.refresh())
        assertSame(bundled, source.current)
        assertEquals(null, HelpNotesCache.under(directory).read())
    }

    @Test
    fun `downloaded chat tips replace the bundle only when they parse, and are saved`() = runBlocking<Unit> {
        val config = ChatTipsConfig(url = "$base/chat-tips.json")
        val saved = directory.resolve("tips").resolve("chat-tips.json")
        // requestTimeoutSeconds is in seconds, while the endpoint takes milliseconds, hence the
        // multiplication by 1000.
        val source = ChatTipsSource(
            ChatTipsSource.loadBundled(),
            saved,
            KtorChatTipsEndpoint(httpClient, config.url, config.requestTimeoutSeconds * 1000L, config.maxBytes),
            config,
            logger,
            Dispatchers.IO,
            ChatTipsSource.loadBundledJobs(),
        ).also { it.loadSaved() }
        // Before any download, the bundle supplies at least the minimum number of tips and exactly
        // the known job prompts.
        assertTrue(source.current.value.size >= ChatTipsFormat.MIN_TIPS)
        assertEquals(JobPrompt.IDS, source.jobs.value.map { it.id }.toSet())

        tipsBody = """{"version":1,"tips":[{"id":"a","text":"Visit https://example.com"},{"id":"b","text":"Two"},{"id":"c","text":"Three"}]}"""
        // This body is refused: refresh returns false and no file is written.
        assertFalse(source.refresh())
        assertFalse(Files.exists(saved))

        tipsBody = """{"version":1,"tips":[{"id":"a","text":"First tip"},{"id":"b","text":"Second tip"},{"id":"c","text":"Third tip"}]}"""
        // A valid body replaces the tips and is saved, while the job prompts remain the bundled
        // set.
        assertTrue(source.refresh())
        assertEquals(listOf("First tip", "Second tip", "Third tip"), source.current.value.map { it.text })
        assertEquals(JobPrompt.IDS, source.jobs.value.map { it.id }.toSet())
        assertTrue(Files.exists(saved))
    }
}
