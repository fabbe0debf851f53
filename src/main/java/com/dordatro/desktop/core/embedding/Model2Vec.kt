package com.dordatro.desktop.core.embedding

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import kotlin.math.sqrt

/**
 * Static model2vec embedding model. Construct it once from loaded assets,
 * then call [embed] per input; [close] it to release the tokenizer.
 */
class Model2Vec(private val assets: LoadedModelAssets) : AutoCloseable {
    /** Width of every vector [embed] returns — the table's. */
    val dimensions: Int = assets.dimensions

    /** True when [embed] unit-normalizes its output. */
    val normalized: Boolean = assets.normalize

    private val tokenizer: HuggingFaceTokenizer

    init {
        // Keep DJL in offline mode while building the tokenizer.
        System.setProperty("ai.djl.offline", "true")
        // The property is JVM-wide and is never cleared, so later DJL use anywhere in this process
        // also stays offline.
        tokenizer = HuggingFaceTokenizer.builder()
            .optTokenizerPath(assets.tokenizerPath)
            // We select token rows ourselves; the tokenizer emits no specials,
            // padding, or truncation.
            .optAddSpecialTokens(false)
            .optPadding(false)
            .optTruncation(false)
            .build()
    }

    /** Embeds [text] into a [dimensions]-float vector: token rows gathered, then mean-pooled, then (when [normalized]) unit-normalized. Input without usable tokens yields a zero vector. */
    fun embed(text: String): FloatArray {
        val embedding = FloatArray(dimensions)
        var kept = 0
        for (id64 in tokenizer.encode(text).ids) {
            val id = id64.toInt()
            // Drop unknown + out-of-vocab ids.
            if (id == assets.unknownTokenId || id < 0 || id >= assets.vocabularySize) continue
            accumulate(embedding, id)
            kept++
        }
        if (kept == 0) return embedding // zero vector, same width, never NaN
        // Divides by the kept-token count, not the weight sum: three kept tokens scale each
        // component by 1/3.
        val invKept = 1f / kept
        for (i in embedding.indices) embedding[i] *= invKept
        // Normalizing after the mean means the 1/kept scaling has no effect on a normalized
        // result.
        if (normalized) normalizeInPlace(embedding)
        return embedding
    }

    /** Adds `weights[tokenId] * dequant(row_tokenId)` into [embedding], honoring
     *  the int8-vs-fp32 branch. The caller pre-filters the unknown/out-of-vocab
     *  ids, so both branches assume a valid [tokenId]. */
    private fun accumulate(embedding: FloatArray, tokenId: Int) {
        val weight = assets.table.weights[tokenId]
        // Row start in the flat table: a mapping value of 10 with 256 dimensions starts at 2560.
        val row = assets.table.mapping[tokenId] * dimensions
        val int8 = assets.table.int8
        if (int8 != null) {
            // int8: dequantize on the fly from the shared scale.
            for (dim in 0 until dimensions) {
                // Byte 127 maps to 1.0 and -127 to -1.0; -128 gives about -1.008.
                embedding[dim] += weight * (int8[row + dim] / INT8_SCALE)
            }
        } else {
            val f32 = checkNotNull(assets.table.f32)
            for (dim in 0 until dimensions) {
                embedding[dim] += weight * f32[row + dim]
            }
        }
    }

    private fun normalizeInPlace(vector: FloatArray) {
        var sum = 0.0
        for (v in vector) sum += v * v
        // The epsilon keeps the divisor nonzero, so an all-zero vector stays zero instead of
        // becoming NaN.
        val norm = (sqrt(sum) + NORM_EPSILON).toFloat()
        for (i in vector.indices) vector[i] /= norm
    }

    override fun close() {
        tokenizer.close()
    }

    companion object {
        /** Shared int8 dequantization scale. */
        private const val INT8_SCALE = 127f

        /** Normalization epsilon. */
        private const val NORM_EPSILON = 1e-32

        /** Cosine similarity of two equal-length vectors; `0f` when either is the zero vector. */
        fun cosine(a: FloatArray, b: FloatArray): Float {
            var dot = 0.0
            var normA = 0.0
            var normB = 0.0
            // Length follows a: extra entries of a longer b are ignored, and a shorter b throws.
            for (i in a.indices) {
                dot += (a[i] * b[i]).toDouble()
                normA += (a[i] * a[i]).toDouble()
                normB += (b[i] * b[i]).toDouble()
            }
            val denominator = sqrt(normA) * sqrt(normB)
            if (denominator == 0.0) return 0f
            return (dot / denominator).toFloat()
        }
    }
}
