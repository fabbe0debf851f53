package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.update.UpdateSignatureVerifier
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Verifies and opens a signed, locale-aware Help payload.
 *
 * - the payload is VERIFIED against the configured trust root before any topic
 *   is read;
 * - the signature covers the exact payload bytes;
 * - every link is re-validated against the product metadata's link allowlist so
 *   a signed payload cannot smuggle `javascript:` or another host into Help;
 * - unknown fields are refused, not ignored;
 * - a partially invalid payload is REJECTED whole: a payload that reads as if
 *   complete but is not is worse than one that is loudly absent.
 *
 * Construction does the key parsing and [open] does the work.
 *
 * Compatibility is evaluated when opening, against the running version.
 */
class HelpNotesBundle(
    private val trustRoots: HelpTrustRoots,
    private val metadata: ProductMetadata,
    private val baseLocale: String,
    private val appVersion: AppVersion,
) {
    private val verifier: UpdateSignatureVerifier? =
        if (trustRoots.isConfigured) {
            // A malformed key yields a null verifier instead of throwing here, so construction
            // always succeeds and every later open is rejected as UNTRUSTED.
            runCatching { UpdateSignatureVerifier(trustRoots.publicKeyBase64) }.getOrNull()
        } else {
            null
        }

    /** Opens [envelopeBytes] into an accepted corpus, or a rejection code. */
    fun open(envelopeBytes: ByteArray): HelpNotesVerdict =
        try {
            val payload = checkedPayload(verifiedPayloadBytes(envelopeBytes))
            // Locales are compared in lowercase, so a base of "en-us" matches a topic locale of
            // "en-US", which is the only case LOCALE admits.
            val base = baseLocale.lowercase()
            val topics = payload.topics.map { it.toHelpTopic(payload.revision) }
            // A payload with no topic for the base locale that suits the running
            // version is rejected whole rather than installed empty.
            val usable = topics.any { it.locale.lowercase() == base && it.compatibleWith(appVersion) }
            rejectUnless(usable, NO_COMPATIBLE_TOPICS)
            // The count includes every topic, including those for other locales or incompatible
            // versions.
            HelpNotesVerdict.Accepted(HelpCorpus.of(base, topics), payload.revision, topics.size)
        } catch (rejection: Rejection) {
            HelpNotesVerdict.Rejected(rejection.code)
        }

    /**
     * The trust axis: an unconfigured trust root fails closed instead of
     * skipping the check.
     */
    private fun verifiedPayloadBytes(envelopeBytes: ByteArray): ByteArray {
        // The trust check runs first, so with no usable verifier even an oversized or garbled
        // envelope reports UNTRUSTED.
        val checkedVerifier = verifier.orReject(UNTRUSTED)
        // The limit is 1 shl 20, which is 1,048,576 bytes, and it is checked before any text
        // decoding or parsing.
        rejectUnless(envelopeBytes.size <= MAX_ENVELOPE_BYTES, TOO_LARGE)
        val envelope =
            decode(Envelope.serializer(), envelopeBytes.decodeToString())
                ?.takeIf { it.format == FORMAT }
                .orReject(ENVELOPE_INVALID)
        // A key id mismatch is reported as UNKNOWN_KEY before any signature work is done.
        rejectUnless(envelope.keyId == trustRoots.keyId, UNKNOWN_KEY)
        val payloadBytes =
            runCatching { Base64.getDecoder().decode(envelope.payload) }
                .getOrNull()
                .orReject(ENVELOPE_INVALID)
        // The signature is checked over the Base64-decoded payload bytes, not over the Base64
        // text.
        rejectUnless(checkedVerifier.verify(payloadBytes, envelope.signature), SIGNATURE_INVALID)
        return payloadBytes
    }

    /** The content axis: a valid signature over hostile content must still lose. */
    private fun checkedPayload(payloadBytes: ByteArray): Payload {
        val payload =
            decode(Payload.serializer(), payloadBytes.decodeToString())
                ?.takeIf {
                    it.format == FORMAT &&
                        it.revision >= 1 &&
                        LOCALE.matches(it.baseLocale)
                }
                .orReject(PAYLOAD_INVALID)
        val topics = payload.topics
        // Between 1 and MAX_TOPICS topics, inclusive.
        rejectUnless(topics.isNotEmpty() && topics.size <= MAX_TOPICS, TOPIC_COUNT)
        rejectUnless(topics.all { it.isValid() }, TOPIC_INVALID)
        // Uniqueness is keyed on the (locale, topicId) pair, so one topicId may appear once per
        // locale; the comparison is case-sensitive.
        rejectUnless(topics.distinctBy { it.locale to it.topicId }.size == topics.size, TOPIC_DUPLICATE)
        return payload
    }

    private fun rejectUnless(
        ok: Boolean,
        code: String,
    ) {
        if (!ok) throw Rejection(code)
    }

    private fun <T> T?.orReject(code: String): T = this ?: throw Rejection(code)

    /** Why a payload was refused. [code] is safe for a diagnostic report. */
    private class Rejection(
        val code: String,
    ) : Exception(code)

    private fun PayloadTopic.isValid(): Boolean {
        // A version that does not parse gives null, and the null checks below then mark the topic
        // invalid.
        val min = AppVersion.parse(minAppVersion)
        val max = AppVersion.parse(maxAppVersion)
        // Lengths are counted in UTF-16 chars, not code points.
        return TOPIC_ID.matches(topicId) &&
            LOCALE.matches(locale) &&
            title.isNotBlank() && title.length <= MAX_TITLE_CHARS &&
            body.isNotBlank() && body.length <= MAX_BODY_CHARS &&
            (url == null || metadata.isAllowedLink(url)) &&
            min != null && max != null && min <= max
    }

    /**
     * Every topic is stamped with the payload's revision.
     */
    private fun PayloadTopic.toHelpTopic(revision: Int): HelpTopic =
        HelpTopic(
            revision,
            minAppVersion,
            maxAppVersion,
            locale,
            topicId,
            title,
            body,
            url,
        )

    private fun <T> decode(
        serializer: KSerializer<T>,
        text: String,
    ): T? =
        try {
            // Both exception types become null, so each caller picks its own rejection code.
            json.decodeFromString(serializer, text)
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }

    @Serializable
    private data class Envelope(
        val format: Int,
        val keyId: String,
        val payload: String,
        val signature: String,
    )

    @Serializable
    private data class Payload(
        val format: Int,
        val revision: Int,
        val baseLocale: String,
        val topics: List<PayloadTopic>,
    )

    @Serializable
    private data class PayloadTopic(
        val topicId: String,
        val locale: String,
        val title: String,
        val body: String,
        val url: String? = null,
        val minAppVersion: String,
        val maxAppVersion: String,
    )

    companion object {
        /** The only envelope format this build reads. */
        const val FORMAT = 1

        /**
         * The largest envelope accepted, in bytes, checked BEFORE the bytes are
         * handed to the parser: a signature says who wrote an envelope, not that
         * it is sensible to parse.
         */
        const val MAX_ENVELOPE_BYTES = 1 shl 20

        /** Bounds that keep a signed payload from becoming an attack surface. */
        const val MAX_TOPICS = 200
        const val MAX_TITLE_CHARS = 200
        const val MAX_BODY_CHARS = 8_000

        /**
         * Allows 1 to 64 characters, with a hyphen never first; for example "getting-started" is
         * accepted.
         */
        private val TOPIC_ID = Regex("^[a-z0-9][a-z0-9-]{0,63}$")
        /**
         * Accepts "en" or "en-US"; "EN" and "en-us" are refused.
         */
        private val LOCALE = Regex("^[a-z]{2}(-[A-Z]{2})?$")

        const val UNTRUSTED = "UNTRUSTED"
        const val TOO_LARGE = "TOO_LARGE"
        const val ENVELOPE_INVALID = "ENVELOPE_INVALID"
        const val UNKNOWN_KEY = "UNKNOWN_KEY"
        const val SIGNATURE_INVALID = "SIGNATURE_INVALID"
        const val PAYLOAD_INVALID = "PAYLOAD_INVALID"
        const val TOPIC_COUNT = "TOPIC_COUNT"
        const val TOPIC_INVALID = "TOPIC_INVALID"
        const val TOPIC_DUPLICATE = "TOPIC_DUPLICATE"
        const val NO_COMPATIBLE_TOPICS = "NO_COMPATIBLE_TOPICS"

        /**
         * Strict on unknown fields: the envelope and payload are signed, so an
         * unrecognised field is a contract difference to refuse, not noise to
         * tolerate.
         */
        private val json = Json { ignoreUnknownKeys = false }
    }
}
