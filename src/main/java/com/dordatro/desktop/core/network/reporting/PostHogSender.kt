/*
 * Turns a list of reports into one JSON batch, posts it to the PostHog batch endpoint and maps the
 * HTTP result to a send outcome. send builds the body by calling event for each report. event
 * writes the shared properties and profile fields, and for failures it adds exception data through
 * failure, exception and fingerprint. The companion holds the key sets used while building and a
 * factory for an HttpClient whose non-2xx replies come back as responses instead of exceptions,
 * which send's status checks rely on.
 */
package com.dordatro.desktop.core.network.reporting

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.Report
import com.dordatro.desktop.core.reporting.ReportKind
import com.dordatro.desktop.core.reporting.ReportTransport
import com.dordatro.desktop.core.reporting.SendOutcome
import com.dordatro.desktop.core.reporting.Thrown
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * PostHog implementation of [ReportTransport] that sends a list of [Report]s in one call to the `/batch/`
 * capture API.
 *
 * A failure is sent as PostHog's `$exception` event, with its thrown chain as the `$exception_list`.
 */
class PostHogSender(
    private val host: String,
    private val projectToken: String,
    private val client: HttpClient,
    private val logger: Logger,
) : ReportTransport {

    /**
     * Every report in the batch gets the same distinctId, and the project token travels in the
     * body as api_key, not in a header.
     */
    override suspend fun send(reports: List<Report>, distinctId: String): SendOutcome {
        val body = buildJsonObject {
            put("api_key", projectToken)
            put("batch", JsonArray(reports.map { event(it, distinctId) }))
        }
        return try {
            val response = client.post(host.trimEnd('/') + "/batch/") {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
            when {
                response.status.isSuccess() -> SendOutcome.SENT
                // A 400 or 413 means PostHog refused these events; sending the same payload again would be
                // refused again, so they are rejected rather than retried.
                response.status.value == HTTP_BAD_REQUEST || response.status.value == HTTP_TOO_LARGE ->
                    SendOutcome.REJECTED
                else -> {
                    // Any other non-success status, such as 429 or 503, is logged with its code
                    // and retried.
                    logger.warn("reporting_send_failed", "status" to response.status.value)
                    SendOutcome.RETRY
                }
            }
        } catch (cause: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into
            // RETRY by the Exception catch below.
            throw cause
        } catch (cause: IOException) {
            // Being offline is expected, so it is only logged at info level.
            logger.info("reporting_send_offline", "cause" to cause::class.simpleName)
            SendOutcome.RETRY
        } catch (cause: Exception) {
            // Any other failure is retried later.
            logger.warn("reporting_send_failed", "cause" to cause::class.simpleName)
            SendOutcome.RETRY
        }
    }

    /**
     * Internal so the payload for a single report can be built without sending it.
     */
    internal fun event(report: Report, distinctId: String): JsonObject =
        buildJsonObject {
            // A failure is sent as PostHog's $exception; anything else keeps its own event name.
            put("event", if (report.kind.isFailure) "\$exception" else report.event)
            put("timestamp", report.occurredAt)
            putJsonObject("properties") {
                put("distinct_id", distinctId)
                put("\$process_person_profile", true)
                put("\$lib", LIB_NAME)
                // Only keys listed in POSTHOG_NAMES are renamed, so "os" is written as "$os" while
                // "plan" stays "plan". A property named like an earlier key replaces that key's
                // value.
                report.properties.forEach { (key, value) -> put(POSTHOG_NAMES[key] ?: key, value) }
                // Runs after the renaming loop but reads report.properties directly, so the
                // profile uses the original, unrenamed keys.
                profile(report)
                if (report.kind.isFailure) failure(report)
            }
        }

    /**
     * Writes the profile dimensions of the report into `$set`, and its app version into `$set_once` as the
     * first app version seen.
     */
    private fun JsonObjectBuilder.profile(report: Report) {
        // For example, properties {os=linux, count_x=3} give $set {os=linux}, and no $set at all
        // when no profile key is present.
        val latest = report.properties.filterKeys { it in PROFILE_KEYS }
        if (latest.isNotEmpty()) put("\$set", JsonObject(latest))
        // $set_once is written only when app_version exists as a property, whether or not it is
        // also in PROFILE_KEYS.
        report.properties["app_version"]?.let { version ->
            putJsonObject("\$set_once") { put("first_app_version", version) }
        }
    }

    /**
     * Called only for failure kinds; a CRASH is marked fatal and every other failure kind is
     * marked as an error.
     */
    private fun JsonObjectBuilder.failure(report: Report) {
        put("failure_code", report.event)
        put("failure_kind", report.kind.name.lowercase())
        put("count", report.count)
        put("\$exception_level", if (report.kind == ReportKind.CRASH) "fatal" else "error")
        put("breadcrumbs", JsonArray(report.breadcrumbs.map(::JsonPrimitive)))

        // A report without an exception yields an empty chain, which the branch below still turns
        // into one entry.
        val thrown = report.exception?.thrown.orEmpty()
        put("\$exception_fingerprint", fingerprint(report.event, thrown))
        putJsonArray("\$exception_list") {
            if (thrown.isEmpty()) {
                // Keeps $exception_list non-empty by building one synthetic, handled entry from
                // the event name alone.
                add(exception(Thrown(report.event), handled = true, synthetic = true, chained = false))
            } else {
                // Index 0 is the outermost exception and is marked generic; every later cause is
                // marked chained.
                thrown.forEachIndexed { index, cause ->
                    add(
                        exception(
                            thrown = cause,
                            // Only a crash went uncaught.
                            handled = report.kind != ReportKind.CRASH,
                            synthetic = false,
                            chained = index > 0,
                        ),
                    )
                }
            }
        }
    }

    private fun exception(thrown: Thrown, handled: Boolean, synthetic: Boolean, chained: Boolean): JsonObject =
        buildJsonObject {
            put("type", thrown.type)
            // The value key is left out entirely when there is no message.
            thrown.message?.let { put("value", it) }
            putJsonObject("mechanism") {
                put("handled", handled)
                put("synthetic", synthetic)
                put("type", if (chained) "chained" else "generic")
            }
            putJsonObject("stacktrace") {
                // Raw frames, in reverse of the captured order.
                put("type", "raw")
                putJsonArray("frames") {
                    // Frames captured as [a, b, c] are sent as c, b, a.
                    thrown.frames.asReversed().forEach { frame ->
                        add(
                            buildJsonObject {
                                put("platform", "java")
                                put("module", frame.module)
                                put("function", frame.function)
                                // Filename and line number are optional and are omitted when
                                // unknown.
                                frame.file?.let { put("filename", it) }
                                frame.line?.let { put("lineno", it) }
                                put("in_app", frame.inApp)
                            },
                        )
                    }
                }
            }
        }

    /**
     * Groups failures by their event, the type of the outermost exception and the first in-app frame of the
     * chain.
     */
    private fun fingerprint(event: String, thrown: List<Thrown>): String {
        // Takes the first in-app frame of the first exception that has one, so when the outermost
        // has none, a cause's frame is used.
        val site = thrown.firstNotNullOfOrNull { it.frames.firstOrNull { frame -> frame.inApp } }
        // Missing parts are dropped, not left blank: event "sync_failed" with outer type
        // "IOException" and no in-app frame gives "sync_failed:IOException".
        return listOfNotNull(
            event,
            thrown.firstOrNull()?.type,
            site?.let { "${it.module}.${it.function}" },
        ).joinToString(":")
    }

    companion object {
        /**
         * Sent with every event as $lib.
         */
        const val LIB_NAME = "dordatro-desktop"

        /** Properties that are also written to the person profile. */
        internal val PROFILE_KEYS = setOf(
            "app_version",
            "os",
            "os_version",
            "arch",
            "cpu_cores",
            "language",
            "plan",
            "ai_route",
            "workspace_kind",
            "brains",
        )
        /**
         * Maps report property names to PostHog's reserved property names; a key not listed here
         * is sent unchanged.
         */
        private val POSTHOG_NAMES = mapOf(
            "app_version" to "\$app_version",
            "os" to "\$os",
            "os_version" to "\$os_version",
        )
        /**
         * Ten seconds to connect; the 30-second value below bounds both the socket's silence and
         * the whole request.
         */
        private const val CONNECT_TIMEOUT_MILLIS = 10_000L
        private const val REQUEST_TIMEOUT_MILLIS = 30_000L

        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_TOO_LARGE = 413

        fun createHttpClient(engine: HttpClientEngine? = null): HttpClient {
            val configure: HttpClientConfig<*>.() -> Unit = {
                expectSuccess = false
                install(HttpTimeout) {
                    connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
                    socketTimeoutMillis = REQUEST_TIMEOUT_MILLIS
                    requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS
                }
            }
            // A supplied engine gets the same configuration as the default Java engine.
            return if (engine != null) HttpClient(engine, configure) else HttpClient(Java, configure)
        }
    }
}
