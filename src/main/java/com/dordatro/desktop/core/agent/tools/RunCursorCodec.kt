/*
 * Turns a run cursor payload into a signed string and checks such strings when they come back.
 * Encoding serialises the payload to JSON, base64url-encodes it, then appends an HMAC tag made
 * with the caller's key. Decoding splits the string, checks the tag in constant time, and only
 * then parses the body. It compares the parsed fields with an expected payload and returns the
 * first mismatch as one of the error codes. sha256 gives a lowercase hex digest of a text.
 */
package com.dordatro.desktop.core.agent.tools

import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Cursors are a base64url JSON body and an HMAC-SHA256 tag, joined by [SEPARATOR]. */
object RunCursorCodec {
    /**
     * Unknown keys are rejected, so a body with extra fields fails to parse and decodes as
     * MALFORMED.
     */
    private val json = Json { encodeDefaults = false; ignoreUnknownKeys = false }
    private const val ALGORITHM = "HmacSHA256"
    private const val SEPARATOR = '.'
    const val MALFORMED = "CURSOR_MALFORMED"
    const val TAMPERED = "CURSOR_TAMPERED"
    const val CROSS_RUN = "CURSOR_CROSS_RUN"
    const val WRONG_TOOL = "CURSOR_WRONG_TOOL"
    const val SCOPE_CHANGED = "CURSOR_SCOPE_CHANGED"
    const val QUERY_MISMATCH = "CURSOR_QUERY_MISMATCH"
    const val MODE_MISMATCH = "CURSOR_MODE_MISMATCH"
    const val MATERIALIZATION_CHANGED = "CURSOR_MATERIALIZATION_CHANGED"

    fun encode(payload: RunCursorPayload, key: ByteArray): String {
        val body = base64(json.encodeToString(RunCursorPayload.serializer(), payload).encodeToByteArray())
        return "$body$SEPARATOR${base64(mac(key, body))}"
    }

    fun decode(cursor: String, key: ByteArray, expected: RunCursorPayload): CursorDecode {
        // The base64url alphabet has no '.', so the last one splits body from tag. A separator at
        // index 0 or at the end means an empty body or tag.
        val separator = cursor.lastIndexOf(SEPARATOR)
        if (separator <= 0 || separator == cursor.length - 1) {
            return CursorDecode.Invalid(MALFORMED)
        }
        val body = cursor.substring(0, separator)
        val tag = cursor.substring(separator + 1)
        // The MAC is recomputed over the body text exactly as received.
        val expectedTag = base64(mac(key, body))
        // isEqual's running time does not depend on where the tags first differ.
        if (!MessageDigest.isEqual(tag.encodeToByteArray(), expectedTag.encodeToByteArray())) {
            return CursorDecode.Invalid(TAMPERED)
        }
        // Base64 and JSON errors both become MALFORMED, and parsing is reached only after the tag
        // has matched.
        val payload = runCatching {
            json.decodeFromString(
                RunCursorPayload.serializer(),
                Base64.getUrlDecoder().decode(body).decodeToString(),
            )
        }.getOrElse { return CursorDecode.Invalid(MALFORMED) }
        // The checks run in a fixed order, so a cursor that differs in both run and mode reports
        // CROSS_RUN.
        return when {
            payload.runId != expected.runId -> CursorDecode.Invalid(CROSS_RUN)
            payload.tool != expected.tool || payload.version != expected.version ->
                CursorDecode.Invalid(WRONG_TOOL)
            payload.manifestHash != expected.manifestHash ->
                CursorDecode.Invalid(SCOPE_CHANGED)
            payload.queryHash != expected.queryHash ->
                CursorDecode.Invalid(QUERY_MISMATCH)
            payload.mode != expected.mode ->
                CursorDecode.Invalid(MODE_MISMATCH)
            // When the expected generations are null, this check is skipped.
            expected.generations != null && payload.generations != expected.generations ->
                CursorDecode.Invalid(MATERIALIZATION_CHANGED)
            else -> CursorDecode.Valid(payload)
        }
    }

    /**
     * Each byte becomes two hex digits, so the result is always 64 characters.
     */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun mac(key: ByteArray, body: String): ByteArray =
        Mac.getInstance(ALGORITHM).run {
            init(SecretKeySpec(key, ALGORITHM))
            doFinal(body.encodeToByteArray())
        }

    private fun base64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
