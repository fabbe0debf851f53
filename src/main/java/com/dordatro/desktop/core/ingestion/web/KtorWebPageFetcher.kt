package com.dordatro.desktop.core.ingestion.web

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.WebFetchConfig
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.headers
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.nio.channels.UnresolvedAddressException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * [WebPageFetcher] over the shared Ktor [client]. It resolves the redirect chain by
 * hand so EVERY hop — not just the first URL — is pre-resolved and screened against
 * local-network addresses, advertises the supported types, streams the body to a temp
 * file under the per-body byte cap, and reads the HTML `<title>`.
 *
 * Failure mapping: a screened private (or unresolvable) target ->
 * [DocumentError.WebPrivateAddress]; a too-long chain or an invalid redirect target ->
 * `WebTooManyRedirects`; a non-2xx -> `WebHttpError`; an unsupported `Content-Type` ->
 * `WebUnsupportedContent`; an over-cap declared or actual length -> `WebTooLarge`; a
 * timeout / DNS / transport failure -> `WebTimeout` / `WebOffline`.
 */
class KtorWebPageFetcher(
    private val client: HttpClient,
    private val config: WebFetchConfig,
    private val tempDirectory: Path,
    private val logger: Logger,
    private val resolver: HostResolver = SystemHostResolver,
) : WebPageFetcher {

    override suspend fun fetch(url: String): FetchedPage {
        var currentUri = validated(parse(url))
        var redirects = 0
        while (true) {
            // Each hop runs inside web so its transport failures map to DocumentErrors, while
            // validated runs outside it and raises its own codes.
            val step = web { fetchOnce(currentUri) }
            when (step) {
                is Step.Done -> {
                    logger.info(
                        "web_page_fetched",
                        "redirects" to redirects,
                        "type" to step.page.type.name,
                    )
                    return step.page
                }
                is Step.Redirect -> {
                    // The counter rises before the check, so with maxRedirects = 3 the fourth
                    // redirect throws and a limit of 0 refuses any redirect.
                    redirects++
                    if (redirects > config.maxRedirects) {
                        throw DocumentException(DocumentError.WebTooManyRedirects)
                    }
                    val next = try {
                        currentUri.resolve(step.location)
                    } catch (t: IllegalArgumentException) {
                        throw DocumentException(DocumentError.WebTooManyRedirects, t)
                    }
                    currentUri = validated(next, redirect = true)
                }
            }
        }
    }

    /** Performs one request for [requested] and either finishes or names the next hop. */
    private suspend fun fetchOnce(requested: URI): Step =
        client.prepareGet(requested.toString()) {
            headers {
                append(HttpHeaders.UserAgent, USER_AGENT)
                append(HttpHeaders.Accept, ACCEPT)
            }
        }.execute { response ->
            if (response.status.value in REDIRECT_STATUSES) {
                val location = response.headers[HttpHeaders.Location]
                // A redirect status without a Location leaves nothing to follow, so it counts as
                // an HTTP error.
                if (location == null) throw DocumentException(DocumentError.WebHttpError)
                return@execute Step.Redirect(location)
            }
            if (!response.status.isSuccess()) throw DocumentException(DocumentError.WebHttpError)

            val type = response.contentType().asSupportedType()
                ?: throw DocumentException(DocumentError.WebUnsupportedContent)

            // A declared length over the cap fails before any byte is read; saveBody still counts
            // actual bytes because the header may be absent.
            response.contentLength()?.let { declared ->
                if (declared > config.maxBytes) throw DocumentException(DocumentError.WebTooLarge)
            }

            // This runs inside the execute block, because the body channel is only readable while
            // the response is open.
            val localFile = response.saveBody(type)
            // The title's base URL is the final hop, not the URL first passed to fetch.
            val title = if (type == SupportedDocumentType.HTML) readTitle(localFile, requested.toString()) else null
            Step.Done(
                FetchedPage(
                    localFile,
                    requested.toString(),
                    title,
                    type,
                ),
            )
        }

    /**
     * Streams [response]'s body to a new temp file under `tempDirectory`,
     * enforcing [WebFetchConfig.maxBytes] against the actual byte count (covers a
     * bare chunked body with no `Content-Length`). Cleaned up on any failure —
     * including cancellation, so an abandoned download leaves no partial file.
     */
    private suspend fun HttpResponse.saveBody(type: SupportedDocumentType): Path {
        val extension = type.extensions.first()
        val source = bodyAsChannel()
        return withContext(Dispatchers.IO) {
            Files.createDirectories(tempDirectory)
            val tmp = Files.createTempFile(tempDirectory, "web-", ".$extension")
            try {
                source.toInputStream().use { input ->
                    Files.newOutputStream(tmp).use { output ->
                        val buffer = ByteArray(BUFFER_BYTES)
                        var written = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // The check comes before the write, so a read that crosses the cap is
                            // never written and the file never exceeds maxBytes.
                            if (written > config.maxBytes) throw DocumentException(DocumentError.WebTooLarge)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                tmp
            } catch (t: Throwable) {
                // Catching Throwable also covers cancellation, so no partial file is left behind.
                Files.deleteIfExists(tmp)
                throw t
            }
        }
    }

    /**
     * The trimmed HTML `<title>` of the saved file, or null when it is blank. Only
     * called for an HTML body. Jsoup reads only the local file, with the request URL
     * as the base. A read or parse failure yields null.
     */
    private suspend fun readTitle(path: Path, baseUri: String): String? =
        withContext(Dispatchers.IO) {
            try {
                // A null charset lets Jsoup detect the encoding from the document itself.
                Jsoup.parse(path.toFile(), null, baseUri).title().trim().ifEmpty { null }
            } catch (e: IOException) {
                null
            } catch (e: RuntimeException) {
                null
            }
        }

    private fun parse(url: String): URI =
        try {
            // Surrounding whitespace is dropped, since URI rejects it as a syntax error.
            URI(url.trim())
        } catch (t: URISyntaxException) {
            throw DocumentException(DocumentError.WebInvalidUrl, t)
        }

    /**
     * Requires an absolute `http`/`https` URI with a host and that the host
     * resolves to at least one address and to no local-network address. Returns
     * [uri] unchanged. When [redirect] is set a validation miss is reported as a
     * too-long chain (`WebTooManyRedirects`) rather than an invalid URL. A private
     * target is `WebPrivateAddress`; a failed resolve is `WebOffline`. Resolution
     * runs on IO.
     */
    private suspend fun validated(uri: URI, redirect: Boolean = false): URI {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        val viable = uri.isAbsolute && (scheme == "http" || scheme == "https") && !host.isNullOrBlank()
        if (!viable) {
            throw DocumentException(if (redirect) DocumentError.WebTooManyRedirects else DocumentError.WebInvalidUrl)
        }

        // The host is non-null after the viability check. URI returns an IPv6 literal in brackets,
        // e.g. "[::1]", and the resolver gets the bare "::1".
        val hostName = host!!.trim('[', ']')
        val addresses = try {
            withContext(Dispatchers.IO) { resolver.resolve(hostName) }
        } catch (t: IOException) {
            throw DocumentException(DocumentError.WebOffline, t)
        }
        // One local address among several refuses the whole host. A host that resolves to nothing
        // is refused as private, not reported offline.
        if (addresses.isEmpty() || addresses.any { it.isLocalNetwork() }) {
            logger.warn(
                "web_fetch_refused",
                "code" to DocumentError.WebPrivateAddress.code,
                "hop" to redirect,
            )
            throw DocumentException(DocumentError.WebPrivateAddress)
        }
        return uri
    }

    /**
     * Runs [block] (one request step), translating a failure to a [DocumentError].
     * Transport failures are checked BEFORE the URI-parse / argument catches so a
     * low-level JDK/Ktor network error is reported as WebOffline/WebTimeout, not a URL
     * fault; cancellation and [DocumentException] always propagate.
     */
    private inline fun <T> web(block: () -> T): T =
        try {
            block()
        } catch (t: CancellationException) {
            throw t
        } catch (t: DocumentException) {
            throw t
        } catch (t: HttpRequestTimeoutException) {
            throw DocumentException(DocumentError.WebTimeout, t)
        } catch (t: ConnectTimeoutException) {
            throw DocumentException(DocumentError.WebTimeout, t)
        } catch (t: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it must be caught above the IOException
            // branch or it would be reported as WebOffline.
            throw DocumentException(DocumentError.WebTimeout, t)
        } catch (t: UnresolvedAddressException) {
            // UnresolvedAddressException is an IllegalArgumentException, so it must be caught
            // above that branch or it would be reported as an invalid URL.
            throw DocumentException(DocumentError.WebOffline, t)
        } catch (t: IOException) {
            throw DocumentException(DocumentError.WebOffline, t)
        } catch (t: URISyntaxException) {
            throw DocumentException(DocumentError.WebInvalidUrl, t)
        } catch (t: IllegalArgumentException) {
            throw DocumentException(DocumentError.WebInvalidUrl, t)
        }

    /** One hop's outcome: finished, or a redirect to follow. */
    private sealed interface Step {
        class Done(val page: FetchedPage) : Step
        class Redirect(val location: String) : Step
    }

    private companion object {
        /** User-Agent sent with every request. */
        const val USER_AGENT = "DordatroNext/1.0 (+desktop knowledge app)"

        /** Prefers the body types we can ingest. */
        const val ACCEPT = "text/html, application/xhtml+xml, application/pdf;q=0.9, */*;q=0.1"

        /**
         * 64 KiB, i.e. 65,536 bytes per read.
         */
        const val BUFFER_BYTES = 64 * 1024

        /** The 3xx statuses followed via `Location`; other 3xx (e.g. 304) fall to `WebHttpError`. */
        val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)

        val XHTML = ContentType("application", "xhtml+xml")
    }

    /** Classifies this content type to a supported type, or null when unsupported. */
    private fun ContentType?.asSupportedType(): SupportedDocumentType? = when {
        this == null -> null
        // match compares type and subtype, so "text/html; charset=utf-8" still counts as HTML.
        match(ContentType.Text.Html) || match(XHTML) -> SupportedDocumentType.HTML
        match(ContentType.Application.Pdf) -> SupportedDocumentType.PDF
        else -> null
    }
}
