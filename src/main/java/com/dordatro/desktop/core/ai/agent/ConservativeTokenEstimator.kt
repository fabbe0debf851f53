package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import kotlinx.serialization.json.Json
import kotlin.math.ceil

/**
 * Deliberately conservative request-token estimator. It counts UTF-8 bytes by class — ASCII vs.
 * non-ASCII — converts each class through a declared [TokenizerBound] (bytes-per-token), and charges
 * fixed per-message and per-tool-schema overheads on top. No tokenizer is consulted; the estimate is
 * plain in-process arithmetic over the serialized request, rounded up at every step.
 */
object ConservativeTokenEstimator {

    /** Fixed per-message overhead. */
    const val PER_MESSAGE_OVERHEAD_TOKENS: Long = 4

    /** Fixed per-tool-schema overhead. */
    const val PER_TOOL_OVERHEAD_TOKENS: Long = 8

    /** Fixed per-request overhead. */
    const val REQUEST_OVERHEAD_TOKENS: Long = 3

    /**
     * The two byte classes a serialized request is split into: ASCII (`< 0x80`) bytes and all others.
     * Every byte falls on exactly one side, keeping the split total.
     */
    data class ByteClasses(val ascii: Long, val other: Long) {
        operator fun plus(that: ByteClasses): ByteClasses =
            ByteClasses(ascii + that.ascii, other + that.other)

        companion object {
            // Identity for plus, usable as the start of a sum.
            val ZERO = ByteClasses(0, 0)
        }
    }

    /**
     * Classifies [bytes] by sign bit: negative bytes are `0x80..0xFF` (the non-ASCII half of the
     * unsigned range), so they land on the "other" side.
     */
    fun classify(bytes: ByteArray): ByteClasses {
        var ascii = 0L
        for (b in bytes) {
            if (b >= 0) ascii++
        }
        // "other" is derived by subtraction, so ascii + other always equals the byte count.
        return ByteClasses(ascii = ascii, other = bytes.size.toLong() - ascii)
    }

    /** Classifies the UTF-8 encoding of [text]. */
    fun classify(text: String): ByteClasses = classify(text.encodeToByteArray())

    /** Converts class bytes to tokens via the declared [bound], ceiling-divided and never rounded down. */
    fun tokensForBytes(classes: ByteClasses, bound: TokenizerBound): Long =
        ceilDivide(classes.ascii, bound.asciiBytesPerToken) +
            ceilDivide(classes.other, bound.otherBytesPerToken)

    /**
     * Estimates a whole request of [messages] messages, [tools] tool schemas, whose serialized form is
     * [bodyUtf8], under [bound].
     */
    fun estimateRequest(
        bodyUtf8: ByteArray,
        messages: Int,
        tools: Int,
        bound: TokenizerBound,
    ): Long =
        tokensForBytes(classify(bodyUtf8), bound) +
            messages * PER_MESSAGE_OVERHEAD_TOKENS +
            tools * PER_TOOL_OVERHEAD_TOKENS +
            REQUEST_OVERHEAD_TOKENS

    /** Estimates the conservative token count of [request] as it would be sent to the hosted relay. */
    fun estimate(request: AgentModelRequest): Long {
        // The body carries the model id and the max-tokens cap, so their bytes are counted too.
        val body = request.toWireBody(request.binding.modelId, request.relayMaxTokens())
        return estimate(body, request.binding.tokenizer)
    }

    internal fun estimate(body: ChatCompletionRequestDto, bound: TokenizerBound): Long {
        // With encodeDefaults off, default-valued fields are left out, so they add no bytes to the
        // estimate.
        val utf8 = WIRE_JSON.encodeToString(ChatCompletionRequestDto.serializer(), body).encodeToByteArray()
        // A null tool list charges no tool overhead.
        return estimateRequest(utf8, body.messages.size, body.tools?.size ?: 0, bound)
    }

    /**
     * A zero, negative or NaN bound fails the check and throws, rather than dividing into infinite
     * or NaN token counts.
     */
    private fun ceilDivide(bytes: Long, bytesPerToken: Double): Long {
        require(bytesPerToken > 0) { "bytes-per-token bound must be positive" }
        // For example, 10 bytes at 4.0 bytes per token is ceil(2.5) = 3 tokens; zero bytes gives
        // 0.
        return ceil(bytes / bytesPerToken).toLong()
    }

    /** Properties left at their defaults are omitted from the encoded body. */
    private val WIRE_JSON = Json { encodeDefaults = false }
}
