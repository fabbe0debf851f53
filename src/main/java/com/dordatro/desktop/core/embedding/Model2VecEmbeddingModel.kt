package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Model2Vec [EmbeddingModel] backed by [Model2Vec]. Lazy and fail-closed.
 *
 * The native engine is materialized LAZILY on the first [embed] call (and
 * under [mutex]) — construction does no I/O and holds no native memory until
 * it's first needed.
 *
 * Every vector [embed] returns is validated before being returned:
 * exactly `descriptor.dimensions` finite `Float`s, and, when
 * `descriptor.normalized`, an L2 norm of 1 (within [NORM_TOLERANCE]) or
 * exactly 0 — a violation fails closed with
 * `DocumentError.EmbeddingGenerationFailed` rather than silently returning a
 * bad vector.
 */
internal class Model2VecEmbeddingModel(
    private val loadEngine: () -> Model2Vec,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : EmbeddingModel, AutoCloseable {
    override val descriptor: EmbeddingModelDescriptor = EmbeddingModelDescriptor.POTION_MULTILINGUAL_128M

    private val mutex = Mutex()
    private var engine: Model2Vec? = null

    override suspend fun embed(text: String): FloatArray =
        withContext(dispatcher) {
            // The lock makes loading happen once and keeps concurrent calls from using the native
            // engine at the same time.
            mutex.withLock {
                val loaded =
                    engine ?: loadEngine().also {
                        // Cached only after loadEngine returns; if loading throws, nothing is
                        // stored and the next call tries again.
                        engine = it
                    }
                validated(loaded.embed(text))
            }
        }

    private fun validated(vector: FloatArray): FloatArray {
        if (vector.size != descriptor.dimensions || vector.any { !it.isFinite() }) {
            throw DocumentException(DocumentError.EmbeddingGenerationFailed)
        }
        // Squares are summed as Double to limit rounding; e.g. [0.6, 0.8] gives norm 1.0.
        val norm = sqrt(vector.sumOf { (it * it).toDouble() })
        // With a tolerance of 1e-3, a norm of 0.9995 passes and 0.998 fails.
        val isUnit = abs(norm - 1.0) <= NORM_TOLERANCE
        // An all-zero vector has no direction to scale, so it is accepted even for normalized
        // models.
        val isZero = norm == 0.0
        if (descriptor.normalized && !isUnit && !isZero) {
            throw DocumentException(DocumentError.EmbeddingGenerationFailed)
        }
        return vector
    }

    override fun close() {
        engine?.close()
        // Clearing the field means a later embed call loads a fresh engine.
        engine = null
    }

    companion object {
        private const val NORM_TOLERANCE = 1.0e-3

        /**
         * Defers loading the native engine from [assets] until first use, and
         * rejects an engine whose dimensions or normalization differ from the
         * Potion Multilingual 128M descriptor.
         */
        fun create(
            assets: ModelAssets,
            dispatcher: CoroutineDispatcher = Dispatchers.Default,
        ): Model2VecEmbeddingModel =
            Model2VecEmbeddingModel(
                loadEngine = {
                    val engine = Model2Vec(assets.load())
                    val expected = EmbeddingModelDescriptor.POTION_MULTILINGUAL_128M
                    if (engine.dimensions != expected.dimensions ||
                        engine.normalized != expected.normalized
                    ) {
                        // Fail closed: a corrupted/mismatched model must never
                        // produce vectors.
                        engine.close()
                        throw DocumentException(DocumentError.EmbeddingModelCorrupt)
                    }
                    engine
                },
                dispatcher = dispatcher,
            )
    }
}
