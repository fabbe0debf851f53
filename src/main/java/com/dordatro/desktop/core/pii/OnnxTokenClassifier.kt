package com.dordatro.desktop.core.pii

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import ai.djl.huggingface.tokenizers.jni.CharSpan
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import com.dordatro.desktop.core.logging.Logger

import java.nio.LongBuffer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PII detector backed by an ONNX Runtime token classifier over a
 * Hugging Face tokenizer's char offset mapping.
 *
 * - input = ids wrapped in the tokenizer's special tokens (Specials),
 *   run in 512-token windows with stride 400, 510 body ids re-wrapped
 *   per window;
 * - each token gets the argmax label and its top-1 softmax probability;
 * - the session is released after [idleTimeout] without use.
 */
class OnnxTokenClassifier(
    private val model: LoadedPiiModel,
    private val labelMap: PiiLabelMap,
    private val idleTimeout: Duration,
    private val clock: Clock,
    private val logger: Logger,
    /** Null = manual eviction only ([warm], [releaseIfIdle]);
     *  non-null arms the repeating release watcher on each open. */
    private val releaseScope: CoroutineScope? = null,
    private val intraOpThreads: Int = INTRA_OP_THREADS,
    reuseWindows: Boolean = false,
) : PiiDetector, ModelWindowCounters, AutoCloseable {

    override val kind = PiiDetectorKind.MODEL
    override val id = ID
    override val version = "${model.variant.name.lowercase()}-$ASSET_REVISION"

    private val lock = Any()
    private var session: OrtSession? = null
    private var tokenizer: HuggingFaceTokenizer? = null
    private var specials: Specials? = null
    private var lastUsed: Instant = clock.instant()
    private var releaseWatcher: Job? = null
    private val decoder = BioSpanDecoder(labelMap, id, version)
    private val windowCache = if (reuseWindows) WindowPredictionCache() else null
    private val windowsRunCount = AtomicLong()
    private val windowsReusedCount = AtomicLong()
    private var closed = false

    /** Model windows forward-passed since construction. */
    override val windowsRun: Long get() = windowsRunCount.get()

    /** Model windows served from the window-prediction cache since
     *  construction (always 0 when the cache is off). */
    override val windowsReused: Long get() = windowsReusedCount.get()

    override fun detect(text: String): List<DetectedSpan> {
        // Blank input returns early without opening the model or resetting the idle clock.
        if (text.isBlank()) return emptyList()
        val labeled = labelTokens(text)
        return decoder.decode(labeled.units, text)
    }

    /**
     * The raw per-subtoken BIO labels for [text]: char offsets +
     * argmax label + confidence per token, before span decoding.
     *
     * The word ids carry the HF tokenizer's native `word_ids()`,
     * or [NO_WORD] where the tokenizer reports none for a token.
     */
    internal fun labelTokens(text: String): TokenLabels {
        if (text.isBlank()) return TokenLabels(emptyList(), LongArray(0))
        synchronized(lock) {
            val (ort, tok) = open() // throws PiiModelException on failure
            // Refreshed under the lock before encoding, so a concurrent idle check sees this use.
            lastUsed = clock.instant()
            val enc = tok.encode(text)
            val ids = enc.ids
            val predictions = predictTokens(ort, ids, checkNotNull(specials))
            return tokenUnits(
                tokenCount = enc.ids.size,
                spans = enc.charTokenSpans,
                wordIds = enc.wordIds,
                predictions = predictions,
            )
        }
    }

    /**
     * Open the model session now rather than on the first [detect];
     * the [idleTimeout] clock starts from here. Safe to call repeatedly
     * — an already-open session is left untouched.
     */
    fun warm() {
        synchronized(lock) {
            if (closed) return // a closed classifier is not reopened by warm()
            open()
            lastUsed = clock.instant()
        }
    }

    /** Whether an ONNX session is currently resident. */
    val sessionOpen: Boolean
        get() = synchronized(lock) { session != null }

    /**
     * Release the session if it has idled past [idleTimeout]
     * (measured from [lastUsed], which every [detect] refreshes);
     * returns the remaining window otherwise, or null when no
     * session is open or it was just released.
     */
    fun releaseIfIdle(): Duration? = synchronized(lock) {
        // With a 5-minute idle window last used 3 minutes ago, 2 minutes remain; zero or negative
        // releases the session.
        val remaining = idleTimeout - java.time.Duration.between(lastUsed, clock.instant())
        when {
            session == null -> null // nothing to release
            remaining.isNegative || remaining.isZero -> {
                releaseNativeResources()
                null
            }
            else -> remaining
        }
    }

    override fun close() {
        synchronized(lock) {
            closed = true // latch first: a later warm() becomes a no-op
            releaseWatcher?.cancel()
            releaseWatcher = null
            releaseNativeResources()
            // Evict cached window predictions alongside the session.
            windowCache?.clear()
        }
    }

    /**
     * Free the ONNX session + tokenizer, keeping the file paths so
     * the next [detect]/[warm] reopens. Caller holds [lock].
     */
    private fun releaseNativeResources() {
        // The flag lets a repeated release, such as close after an idle release, skip the log
        // line.
        val wasOpen = session != null || tokenizer != null
        session?.close()
        session = null
        tokenizer?.close()
        tokenizer = null
        specials = null
        if (wasOpen) {
            logger.info("pii_model_session_released")
        }
    }

    /**
     * Arm the release checker (only with a [releaseScope]). It first
     * waits the full idle window, then the remaining window reported
     * by [releaseIfIdle], each wait floored at [MIN_WATCH_MILLIS], and
     * stops once the session is released or gone.
     */
    private fun startReleaseWatcher() {
        val scope = releaseScope ?: return
        // Each open replaces the previous watcher, so at most one runs per classifier.
        releaseWatcher?.cancel()
        releaseWatcher = scope.launch {
            var wait = idleTimeout
            while (true) {
                // Without the floor, a zero or negative idle window would loop with no delay.
                delay(wait.toMillis().coerceAtLeast(MIN_WATCH_MILLIS))
                // Runs under the same lock as detection, so a check never overlaps a forward pass.
                wait = releaseIfIdle() ?: break // null: released or not open
            }
        }
    }

    /**
     * Open the session + tokenizer on first use; cached thereafter.
     * Special-token and session failures become
     * PiiModelException(CORRUPT) and are not cached, so a later
     * retry can succeed.
     */
    private fun open(): Pair<OrtSession, HuggingFaceTokenizer> {
        val s = session
        val t = tokenizer
        // The session and tokenizer are set and cleared together, so both non-null means the
        // specials are loaded too.
        if (s != null && t != null) return s to t
        val openStarted = System.nanoTime()
        // Keep DJL offline: never fall back to a model download.
        System.setProperty("ai.djl.offline", "true")
        val tok = HuggingFaceTokenizer.builder()
            .optTokenizerPath(model.tokenizerPath)
            .optAddSpecialTokens(true)
            .optPadding(false)
            .optTruncation(false)
            .build()
        val wrap = try {
            Specials.of(tok)
        } catch (e: IllegalStateException) {
            // The tokenizer is already built at this point; it is closed here because it is not
            // stored on failure.
            tok.close()
            throw PiiModelException(PiiModelError.CORRUPT, e)
        }
        val ort = try {
            // The options object is closed by `use` once the session has been created from it.
            OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(intraOpThreads)
                options.setInterOpNumThreads(1)
                OrtEnvironment.getEnvironment().createSession(model.modelPath.toString(), options)
            }
        } catch (e: OrtException) {
            tok.close()
            throw PiiModelException(PiiModelError.CORRUPT, e)
        }
        // Nothing is stored until tokenizer, specials and session have all succeeded, so a failed
        // open leaves the classifier closed and retryable.
        session = ort
        tokenizer = tok
        specials = wrap
        // Only the variant name and a duration: no paths, no document state.
        logger.info(
            "pii_model_session_opened",
            "variant" to model.variant.name,
            "durationMs" to (System.nanoTime() - openStarted) / NANOS_PER_MILLI,
        )
        startReleaseWatcher()
        return ort to tok
    }

    /** One token's argmax label index + top-1 softmax probability. */
    private class TokenPrediction(val label: Int, val score: Double)

    /**
     * The per-token predictions for one window's body, reusing a
     * cached entry if this exact window was forwarded before.
     * A miss runs the model and stores the result; with the cache off
     * it is a plain forward pass.
     */
    private fun windowPredictions(
        ort: OrtSession,
        window: LongArray,
    ): WindowPredictionCache.Entry {
        val cache = windowCache
        /**
         * A null key skips the cache for this window, both on lookup and on store.
         */
        val key = cache?.keyOf(window)
        if (cache != null && key != null) {
            cache.get(key)?.let {
                windowsReusedCount.incrementAndGet()
                return it
            }
        }
        val logits = run(ort, window)
        /**
         * The window holds one special id at each end; only the body rows get labels, so row 0 of
         * the logits is skipped via the 1 + i offset.
         */
        val bodySize = window.size - 2
        val labels = ShortArray(bodySize)
        val scores = DoubleArray(bodySize)
        for (i in 0 until bodySize) {
            val p = argmax(logits[1 + i])
            labels[i] = p.label.toShort()
            scores[i] = p.score
        }
        windowsRunCount.incrementAndGet()
        val entry = WindowPredictionCache.Entry(labels, scores)
        if (cache != null && key != null) cache.put(key, entry)
        return entry
    }

    /** The tokenizer's special-token ids as this model wraps them. */
    private class Specials(val first: Long, val last: Long) {
        companion object {
            fun of(tokenizer: HuggingFaceTokenizer): Specials {
                // Encoding the empty string leaves only the template's special ids; this model
                // expects exactly one before and one after the body.
                val ids = tokenizer.encode("").ids
                check(ids.size == 2) {
                    "tokenizer template adds ${ids.size} special tokens, expected 2"
                }
                return Specials(ids[0], ids[1])
            }
        }
    }

    /**
     * Per-token argmax label + confidence, null where a token gets
     * no prediction (the special tokens).
     *
     * The body ids are re-wrapped in the model's specials and run
     * through windows of up to 510 body ids, advancing by the stride.
     * When windows overlap, the prediction with the most surrounding
     * context (max distance to the window edge) wins, ties keeping
     * the earliest window.
     *
     * Ids not starting and ending with the specials looked up at load
     * fail with PiiModelException(CORRUPT).
     */
    private fun predictTokens(
        ort: OrtSession,
        ids: LongArray,
        wrap: Specials,
    ): Array<TokenPrediction?> {
        val predictions = arrayOfNulls<TokenPrediction>(ids.size)
        // Starting at -1 lets an edge token at distance 0 still take the first prediction it
        // meets.
        val bestDistance = IntArray(ids.size) { -1 } // -1: no prediction yet
        // Both checks hold only when the encoding was wrapped by the same template read at load
        // time.
        if (ids.size >= 2 && ids.first() == wrap.first && ids.last() == wrap.last) {
            val body = ids.copyOfRange(1, ids.size - 1)
            // An input with no body ids yields an all-null array and never runs the model.
            if (body.isEmpty()) return predictions
            val cap = WINDOW - 2
            var start = 0
            while (true) {
                val end = minOf(body.size, start + cap)
                val window = longArrayOf(wrap.first) +
                    body.copyOfRange(start, end) +
                    longArrayOf(wrap.last)
                val pred = windowPredictions(ort, window)
                for (bi in start until end) {
                    val i = 1 + bi
                    // Distance to the nearer window edge. With a 1000-id body, windows cover
                    // [0,510), [400,910) and [800,1000); body id 450 scores 59 in the first and 50
                    // in the second, so the first window's label stands, while id 460 scores 49
                    // and 60, so the second wins.
                    val distance = minOf(bi - start, end - 1 - bi)
                    // Strict comparison: on a tie the earlier window's prediction is kept.
                    if (distance > bestDistance[i]) {
                        bestDistance[i] = distance
                        predictions[i] = TokenPrediction(
                            label = pred.labels[bi - start].toInt(),
                            score = pred.scores[bi - start],
                        )
                    }
                }
                // The last window ends exactly at the body end, so the loop always stops, even for
                // a body shorter than one window.
                if (end == body.size) break
                // The stride of 400 is below the 510-id cap, so consecutive windows overlap by 110
                // body ids and no id is skipped; the last window may be shorter.
                start += STRIDE
            }
            return predictions
        }
        throw PiiModelException(
            PiiModelError.CORRUPT,
            IllegalStateException("input not wrapped in its special tokens"),
        )
    }

    private fun run(ort: OrtSession, window: LongArray): Array<FloatArray> {
        val env = OrtEnvironment.getEnvironment()
        val shape = longArrayOf(1, window.size.toLong())
        // Padding is disabled, so every position in a window is a real token and the mask is all
        // ones.
        val mask = LongArray(window.size) { 1L }
        try {
            OnnxTensor.createTensor(env, LongBuffer.wrap(window), shape).use { inputIds ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(mask), shape).use { attention ->
                    ort.run(mapOf("input_ids" to inputIds, "attention_mask" to attention)).use { result ->
                        @Suppress("UNCHECKED_CAST")
                        val logits = result.get(0).value as Array<Array<FloatArray>>
                        // The output is [batch][token][label]; the batch is always 1 here.
                        return logits[0] // the single batch row
                    }
                }
            }
        } catch (e: OrtException) {
            throw PiiModelException(PiiModelError.CORRUPT, e)
        }
    }

    /** argmax plus the calibrated confidence: the top-1 softmax
     * probability, max-shifted so the denominator is ≥1 and the
     * result lands in (0, 1] without overflow. */
    private fun argmax(logits: FloatArray): TokenPrediction {
        var best = 0
        // Strict comparison keeps the lowest index when logits tie.
        for (i in logits.indices) if (logits[i] > logits[best]) best = i
        val m = logits[best]
        var sum = 0.0
        // Shifting by the max makes every term at most 1 and the argmax term exactly 1, so the sum
        // is at least 1. Logits [2, 0] give 1 + e^-2 ≈ 1.135 and a score ≈ 0.881.
        for (x in logits) sum += kotlin.math.exp((x - m).toDouble())
        return TokenPrediction(best, 1.0 / sum)
    }

    private fun tokenUnits(
        tokenCount: Int,
        spans: Array<CharSpan>,
        wordIds: LongArray,
        predictions: Array<TokenPrediction?>,
    ): TokenLabels {
        val units = ArrayList<LabeledUnit>(tokenCount)
        val words = ArrayList<Long>(tokenCount)
        for (i in 0 until tokenCount) {
            // Tokens without a char span produce no unit.
            val span = spans.getOrNull(i) ?: continue
            // Empty spans (special tokens) must not become units.
            if (span.start >= span.end) continue
            // Tokens left without a prediction, such as the specials, are dropped here.
            val prediction = predictions[i] ?: continue
            units.add(
                LabeledUnit(
                    start = span.start,
                    end = span.end,
                    label = labelMap.labels[prediction.label],
                    score = prediction.score,
                ),
            )
            // One word id per kept unit, so the list stays
            // index-aligned with `units`.
            words.add(if (i in wordIds.indices) wordIds[i] else NO_WORD)
        }
        return TokenLabels(units, words.toLongArray())
    }

    companion object {
        /** Stable detector identifier, passed to the span decoder. */
        const val ID = "nym-pii-multilingual-small"

        /** Word index for a token the tokenizer reports no word id for. */
        const val NO_WORD = -1L

        /** The bundled asset revision this build targets; part of [version]. */
        const val ASSET_REVISION = "4348999c"
        private const val WINDOW = 512
        private const val STRIDE = 400
        /** Default ONNX Runtime intra-op thread count. */
        internal const val INTRA_OP_THREADS = 2
        /** The release watcher's minimum re-check period: a zero/negative
         *  `idleTimeout` must not tight-loop the watcher against the
         *  session lock. */
        private const val MIN_WATCH_MILLIS = 1_000L
        private const val NANOS_PER_MILLI = 1_000_000L
    }
}
