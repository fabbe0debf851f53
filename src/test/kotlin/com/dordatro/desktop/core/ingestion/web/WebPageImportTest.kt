/*
 * Tests web page import against a local HttpServer. `fetcher` builds a KtorWebPageFetcher whose
 * Java engine sends every request through that server as an HTTP proxy, and each test chooses a
 * HostResolver that decides which address a host appears to have. Each test runs importWebPage
 * through the rig and collects the last stage per item with finalStages. It then checks the
 * documents, sources and search results. The server and the rig are closed after each test.
 */
package com.dordatro.desktop.core.ingestion.web

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.ImportStage
import com.dordatro.desktop.core.search.SearchOutcome
import com.dordatro.desktop.core.search.SearchRequest
import com.sun.net.httpserver.HttpServer
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.http
import io.ktor.client.engine.java.Java
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

/**
 * A page is served by a server on 127.0.0.1. The fetcher refuses local addresses, so the page is
 * asked for under a public-looking name: the resolver answers with a documentation address
 * (never contacted) and the client reaches the name through the local server acting as its proxy.
 */
class WebPageImportTest {
    private val rig = DocumentRig()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address. The "/"
     * context matches every path that no longer prefix claims, so any proxied URL gets the same
     * HTML page with an explicit type and length.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = "<html><head><title>Harvest notes</title></head><body><p>The cider press opens in autumn.</p></body></html>"
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val config = rig.ingestion.web

    @AfterTest
    fun close() {
        server.stop(0)
        rig.close()
    }

    private fun fetcher(resolver: HostResolver): KtorWebPageFetcher {
        // Because the proxy is given by address, the client never resolves pages.example itself;
        // the address check sees only what the resolver passed to the fetcher returns.
        val engine = Java.create { proxy = ProxyBuilder.http("http://127.0.0.1:${server.address.port}") }
        return KtorWebPageFetcher(createWebFetchClient(config, engine), config, rig.root.resolve("web-fetch"), rig.logger, resolver)
    }

    @Test
    fun `a web page is fetched, imported as a web source and searchable`() = runBlocking<Unit> {
        val brain = rig.brain()
        // Any host resolves to this one fixed public-range address, tagged with the host name. The
        // address check therefore passes, while the bytes still come from the proxy.
        val publicAddress = HostResolver { host -> listOf(InetAddress.getByAddress(host, byteArrayOf(203.toByte(), 0, 113, 7))) }
        val useCase = ImportWebPageUseCase(fetcher(publicAddress), rig.importDocuments, rig.io, rig.logger)

        val stages = rig.finalStages(useCase.importWebPage(brain, "http://pages.example/harvest"))

        // Stages are keyed by the page title taken from the HTML.
        assertEquals(ImportStage.Ready, stages.getValue("Harvest notes").stage)
        val document = rig.documents(brain).single()
        val source = rig.sources.getSourcesForDocument(document.id).single()
        assertEquals(SourceType.WEB, source.sourceType)
        assertEquals("http://pages.example/harvest", source.originalUri)
        assertIs<SearchOutcome.Results>(rig.search.search(SearchRequest(brain, "cider")))
    }

    @Test
    fun `a page on this machine is refused`() {
        val brain = rig.brain()
        val useCase = ImportWebPageUseCase(fetcher(SystemHostResolver), rig.importDocuments, rig.io, rig.logger)

        val stages = rig.finalStages(useCase.importWebPage(brain, "http://127.0.0.1:${server.address.port}/"))

        assertEquals(ImportStage.Failed(DocumentError.WebPrivateAddress), stages.values.single().stage)
        assertEquals(emptyList(), rig.documents(brain))
    }

    @Test
    fun `a redirect to an address with a space in it fails the import as a bad redirect`() {
        // This context is registered on the running server, and as the longer prefix it wins over
        // "/" for this path. A length of -1 sends the 302 with no body, and the Location header
        // holds an unencoded space.
        server.createContext("/moved") { exchange ->
            exchange.responseHeaders.add("Location", "/new page")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        val brain = rig.brain()
        val publicAddress = HostResolver { host -> listOf(InetAddress.getByAddress(host, byteArrayOf(203.toByte(), 0, 113, 7))) }
        val useCase = ImportWebPageUseCase(fetcher(publicAddress), rig.importDocuments, rig.io, rig.logger)

        val stages = rig.finalStages(useCase.importWebPage(brain, "http://pages.example/moved"))

        // The import ends with the error asserted here and stores nothing.
        assertEquals(ImportStage.Failed(DocumentError.WebTooManyRedirects), stages.values.single().stage)
        assertEquals(emptyList(), rig.documents(brain))
    }
}
