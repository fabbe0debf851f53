// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the tokens it issues. Each is a
// JWT signed with HMAC-SHA256 under a key made at start, carrying the claims the program reads
// (sub, sid, org_id, exp for sign-in; pid, org, space, aud, jti, mver, dver for team control;
// principal, space, aud, fam for sync capabilities). Every route checks the signature, the
// expiry and the audience of what it is handed.
package com.dordatro.stubs.controlplane

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal class StandInTokens(private val clock: Clock) {
    private val key = ByteArray(32).also { RANDOM.nextBytes(it) }

    fun issue(claims: Map<String, Any?>, lifetimeSeconds: Long): String {
        val now = clock.instant().epochSecond
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val payload = buildJsonObject {
            claims.forEach { (name, value) ->
                when (value) {
                    null -> Unit
                    is Number -> put(name, JsonPrimitive(value))
                    else -> put(name, value.toString())
                }
            }
            put("iat", now)
            put("exp", now + lifetimeSeconds)
            put("jti", claims["jti"]?.toString() ?: randomId())
        }
        val signingInput = B64.encodeToString(header.toString().encodeToByteArray()) + "." +
            B64.encodeToString(payload.toString().encodeToByteArray())
        return signingInput + "." + B64.encodeToString(mac(signingInput))
    }

    /** The claims of [token] when it is ours, unexpired and for [audience]; null otherwise. */
    fun verify(token: String?, audience: String): Claims? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3) return null
        val expected = mac(parts[0] + "." + parts[1])
        val given = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(expected, given)) return null
        val payload = runCatching {
            WIRE_JSON.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        }.getOrNull() ?: return null
        val claims = Claims(payload)
        if (claims.string("aud") != audience) return null
        val exp = claims.long("exp") ?: return null
        if (exp <= clock.instant().epochSecond) return null
        return claims
    }

    private fun mac(input: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(input.encodeToByteArray())
        }

    class Claims(private val payload: JsonObject) {
        fun string(name: String): String? = (payload[name] as? JsonPrimitive)?.contentOrNull
        fun long(name: String): Long? = (payload[name] as? JsonPrimitive)?.longOrNull
        fun require(name: String): String = string(name) ?: throw Refusal(401, "TOKEN_INVALID", "token lacks $name")
    }

    companion object {
        private val RANDOM = SecureRandom()
        private val B64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

        fun randomId(): String = java.util.UUID.randomUUID().toString()

        /** [bytes] random bytes, URL-safe base64 without padding. */
        fun randomToken(bytes: Int = 32): String = B64.encodeToString(ByteArray(bytes).also { RANDOM.nextBytes(it) })

        fun randomBytes(bytes: Int): ByteArray = ByteArray(bytes).also { RANDOM.nextBytes(it) }
    }
}
