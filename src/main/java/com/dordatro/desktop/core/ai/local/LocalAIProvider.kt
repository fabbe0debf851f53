package com.dordatro.desktop.core.ai.local

import androidx.compose.runtime.internal.StabilityInferred

import com.dordatro.desktop.core.ai.AIEndpointResolver
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIProviderConfig
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.AIUsage
import com.dordatro.desktop.core.ai.OpenAiCompatibleAIProvider
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.ProcessMemoryProbe
import com.dordatro.desktop.core.settings.LocalLlmConfig

import io.ktor.client.HttpClient

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.sync.withLock

/**
 * Inference provider backed by the local engine.
 *
 * [stream] serializes on the engine's [LocalEngineAccess.generationLock],
 * lazily starts the engine, drives the OpenAI-compatible wire adapter
 * ([OpenAiCompatibleAIProvider]) against the engine's endpoint, records the
 * measured performance and enforces the first-token and inter-token timeouts.
 *
 * The adapter's [Flow] is consumed via `produceIn` in a separate producer
 * coroutine while this one races each `receiveCatching` against the active
 * timeout; on timeout a [AIError.Timeout] failure is emitted and the producer
 * is cancelled.
 *
 * The `local_llm_generation` record holds the time to first token measured
 * from the provider's stream start, prompt / completion throughput from the
 * adapter's [AIUsage] timings, and baseline / peak resident set sampled every
 * [rssSampleMillis] on [ioDispatcher] via [ProcessMemoryProbe].
 */
@StabilityInferred(parameters = 0)
internal class LocalAIProvider(
    private val engine: LocalEngineAccess,
    private val config: LocalLlmConfig,
    private val memoryProbe: ProcessMemoryProbe,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val adapterFactory: (AIEndpointResolver) -> AIProvider,
    private val firstTokenTimeoutMillis: Long =
        config.firstTokenTimeoutSeconds * MILLIS_PER_SECOND,
    private val interTokenTimeoutMillis: Long =
        config.interTokenTimeoutSeconds * MILLIS_PER_SECOND,
    private val rssSampleMillis: Long = RSS_SAMPLE_MILLIS,
) : AIProvider {

    /** Production wiring. The adapter shares the given client and does not own it. */
    constructor(
        engine: LocalEngineAccess,
        config: LocalLlmConfig,
        memoryProbe: ProcessMemoryProbe,
        httpClient: HttpClient,
        ioDispatcher: CoroutineDispatcher,
        logger: Logger,
    ) : this(
        engine = engine,
        config = config,
        memoryProbe = memoryProbe,
        ioDispatcher = ioDispatcher,
        logger = logger,
        adapterFactory = { resolver ->
            OpenAiCompatibleAIProvider(
                httpClient = httpClient,
                endpoint = resolver,
                logger = logger,
            )
        },
    )

    override fun stream(request: AIRequest): Flow<AIEvent> = channelFlow {
        // The lock is held through engine start and the whole generation, so concurrent streams
        // queue behind each other.
        engine.generationLock.withLock {
            val session = try {
                engine.ensureEngineRunning()
            } catch (failure: LocalLlmException) {
                logger.warn("local_llm_request_not_ready", "code" to failure.error.code)
                send(AIEvent.Failed(failure.error.toAIError()))
                // Leaves the lock without generating, and the flow ends after this single failure.
                return@withLock
            }
            generate(session, request)
        }
    }

    private suspend fun ProducerScope<AIEvent>.generate(
        session: EngineSession,
        request: AIRequest,
    ) {
        // A fresh resolver is built for each request, so the adapter targets this session's
        // endpoint and key.
        val adapter = adapterFactory(object : AIEndpointResolver {
            override suspend fun resolveConfig(): AIProviderConfig = AIProviderConfig(
                baseUrl = session.endpoint.baseUrl,
                modelId = LOCAL_MODEL_ID,
                apiKey = session.endpoint.apiKey,
            )
        })
        val rss = RssTracker()
        // This sampler loops until cancelled, and channelFlow waits for its children, so the flow
        // would never complete without the cancel in the finally block.
        val sampler = launch(ioDispatcher) { sampleRss(session.pid, rss) }
        val started = TimeSource.Monotonic.markNow()
        var firstTokenAtMillis: Long? = null
        try {
            watchdog(adapter.stream(request)) { event ->
                when (event) {
                    AIEvent.Started -> send(event)
                    is AIEvent.TextDelta -> {
                        if (firstTokenAtMillis == null) {
                            // Measured from the mark taken after the engine is running, so lock
                            // waiting and model load are not counted.
                            firstTokenAtMillis = started.elapsedNow().inWholeMilliseconds
                        }
                        send(event)
                    }
                    is AIEvent.Completed -> {
                        // Stats are recorded before the consumer receives Completed.
                        engine.recordGeneration(stats(session, event.usage, firstTokenAtMillis, rss))
                        send(event)
                    }
                    is AIEvent.Failed -> {
                        val mapped = event.error.toLocalError()
                        // Only failures that map to LocalEngineFailed report to the engine.
                        // PromptTooLarge and passed-through errors do not.
                        if (mapped == AIError.LocalEngineFailed) engine.reportEngineFailure()
                        send(AIEvent.Failed(mapped))
                    }
                }
            }
        } finally {
            sampler.cancel()
        }
    }

    /**
     * Forwards [upstream] events to [onEvent], racing every receive against the
     * active timeout: the first-token window until the first text delta, then
     * the inter-token window. A stall ends the generation with a timeout.
     */
    private suspend fun ProducerScope<AIEvent>.watchdog(
        upstream: Flow<AIEvent>,
        onEvent: suspend (AIEvent) -> Unit,
    ) {
        val events = upstream.produceIn(this)
        var timeoutMillis = firstTokenTimeoutMillis
        try {
            while (true) {
                // withTimeoutOrNull yields null only on timeout, because receiveCatching always
                // returns a ChannelResult. Each pass starts a fresh window, so an event that is
                // not a text delta, such as Started, restarts the full first-token window.
                val next = withTimeoutOrNull(timeoutMillis) { events.receiveCatching() }
                if (next == null) {
                    logger.warn("local_llm_generation_stalled", "windowMs" to timeoutMillis)
                    // This timeout goes out directly rather than through onEvent, so it records no
                    // stats and does not report an engine failure.
                    send(AIEvent.Failed(AIError.Timeout))
                    return
                }
                // A closed channel ends the loop here, whether it closed normally or with a cause.
                val event = next.getOrNull() ?: return
                onEvent(event)
                // The inter-token window applies only after the first text delta.
                if (event is AIEvent.TextDelta) timeoutMillis = interTokenTimeoutMillis
            }
        } finally {
            // Cancels the producer so the adapter's stream stops after a timeout or an early
            // return.
            events.cancel()
        }
    }

    /**
     * Samples the resident set every [rssSampleMillis] until the generation
     * coroutine cancels it.
     */
    private suspend fun sampleRss(pid: Long?, rss: RssTracker) {
        // With no pid there are no samples, and both RSS figures stay null.
        if (pid == null) return
        while (currentCoroutineIsActive()) {
            // A null reading is skipped and does not end sampling.
            memoryProbe.residentSetBytes(pid)?.let(rss::record)
            delay(rssSampleMillis)
        }
    }

    private fun stats(
        session: EngineSession,
        usage: AIUsage?,
        firstTokenAtMillis: Long?,
        rss: RssTracker,
    ): LocalGenerationStats {
        val stats = LocalGenerationStats(
            model = session.model,
            modelLoadMillis = session.loadMillis,
            timeToFirstTokenMillis = firstTokenAtMillis,
            promptTokens = usage?.promptTokens,
            promptTokensPerSecond = perSecond(usage?.promptTokens, usage?.promptMillis),
            completionTokens = usage?.completionTokens,
            decodeTokensPerSecond = perSecond(usage?.completionTokens, usage?.completionMillis),
            baselineRssMb = rss.baselineBytes?.let { it / BYTES_PER_MB },
            peakRssMb = rss.peakBytes?.let { it / BYTES_PER_MB },
            engineBuild = session.build,
        )
        logger.info(
            "local_llm_generation",
            "model" to stats.model,
            "loadMs" to stats.modelLoadMillis,
            "ttftMs" to stats.timeToFirstTokenMillis,
            "promptTokens" to stats.promptTokens,
            "prefillTps" to stats.promptTokensPerSecond,
            "completionTokens" to stats.completionTokens,
            "decodeTps" to stats.decodeTokensPerSecond,
            "baselineRssMb" to stats.baselineRssMb,
            "peakRssMb" to stats.peakRssMb,
        )
        return stats
    }

    /**
     * For example, 512 tokens over 250 ms gives 2048.0 tokens per second. A missing count or
     * duration, or a duration of zero, gives null.
     */
    private fun perSecond(tokens: Long?, millis: Long?): Double? =
        if (tokens != null && millis != null && millis > 0) tokens * 1000.0 / millis else null

    // Engine lifecycle failures map to LocalEngineFailed; any other not-ready
    // state maps to LocalModelNotReady.
    private fun LocalLlmError.toAIError(): AIError = when (this) {
        LocalLlmError.EngineBinaryMissing,
        LocalLlmError.EngineStartTimeout,
        is LocalLlmError.EngineExited,
        LocalLlmError.EngineRestartBudgetExhausted,
        -> AIError.LocalEngineFailed
        else -> AIError.LocalModelNotReady
    }

    // The adapter reports cloud-vocabulary errors; map them onto local ones:
    // a 400 rejection becomes PromptTooLarge, other transport and provider
    // failures become LocalEngineFailed, the rest pass through.
    private fun AIError.toLocalError(): AIError = when (this) {
        is AIError.ProviderRejectedRequest ->
            if (httpStatus == HTTP_STATUS_BAD_REQUEST) AIError.PromptTooLarge
            else AIError.LocalEngineFailed
        AIError.NetworkUnavailable,
        AIError.StreamInterrupted,
        AIError.AuthenticationFailed,
        AIError.ModelUnavailable,
        is AIError.RateLimited,
        AIError.ProviderNotConfigured,
        is AIError.UnknownProviderFailure,
        -> AIError.LocalEngineFailed
        else -> this
    }

    private suspend fun currentCoroutineIsActive(): Boolean = currentCoroutineContext().isActive

    private class RssTracker {
        /**
         * Written on ioDispatcher and read on the generation coroutine. Only the sampler calls
         * record, so the read-then-write in record has a single writer.
         */
        @Volatile
        var baselineBytes: Long? = null

        @Volatile
        var peakBytes: Long? = null

        fun record(bytes: Long) {
            // The first successful sample becomes the baseline and is never replaced.
            if (baselineBytes == null) baselineBytes = bytes
            peakBytes = maxOf(peakBytes ?: 0L, bytes)
        }
    }

    companion object {
        /** Model id sent upstream to the local endpoint. */
        internal const val LOCAL_MODEL_ID = "local"

        /**
         * Turns config seconds into milliseconds: a 30-second setting gives a 30,000 ms window.
         */
        private const val MILLIS_PER_SECOND = 1000L
        private const val RSS_SAMPLE_MILLIS = 500L
        private const val BYTES_PER_MB = 1024L * 1024L

        private const val HTTP_STATUS_BAD_REQUEST = 400
    }
}
