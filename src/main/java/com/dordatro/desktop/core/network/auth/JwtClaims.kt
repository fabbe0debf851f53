package com.dordatro.desktop.core.network.auth

import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Claim extraction for JWTs.
 *
 * Three token shapes are decoded:
 *  - Access token — `sub`, `sid`, `org_id`, `exp`. Decoded by [decode].
 *  - Control token — `pid`, `org`, `space`, `aud`, `jti`, `exp`,
 *    `mver`, `dver`. Decoded by [decodeTeamControl].
 *  - Sync token — `principal`, `space`, `aud`, `fam`, `exp`, `mver`,
 *    `dver`. Decoded by [decodeTeamSync].
 *
 * The signature is NOT verified here — we only extract claims.
 *
 * Parser shape: we parse JWT segments as `kotlinx.serialization.json.JsonObject`
 * trees rather than `@Serializable` data classes so that claims the
 * client doesn't need are ignored without failing the parse. A token
 * whose payload can't be decoded yields empty claims.
 */
internal object JwtClaims {
    fun decode(jwt: String): AccessClaims {
        val obj = payload(jwt) ?: return EMPTY
        return AccessClaims(
            subject = obj.stringClaim("sub"),
            sessionId = obj.stringClaim("sid"),
            organizationId = obj.stringClaim("org_id"),
            expiresAtEpochSeconds = obj["exp"]?.jsonPrimitive?.longOrNull,
        )
    }

    /**
     * Decode the claims of a team control token. Any subset of the
     * returned claims may be `null`.
     */
    fun decodeTeamControl(jwt: String): TeamControlClaims {
        val obj = payload(jwt) ?: return EMPTY_TEAM
        return TeamControlClaims(
            deviceId = obj.stringClaim("sub"),
            principalId = obj.stringClaim("pid"),
            organizationId = obj.stringClaim("org"),
            syncSpaceId = obj.stringClaim("space"),
            audience = obj.stringClaim("aud"),
            jti = obj.stringClaim("jti"),
            expiresAtEpochSeconds = obj["exp"]?.jsonPrimitive?.longOrNull,
            membershipVersion = obj["mver"]?.jsonPrimitive?.longOrNull,
            deviceAuthorizationVersion = obj["dver"]?.jsonPrimitive?.longOrNull,
        )
    }

    /**
     * Decode the claims of a team sync token. Its claim names differ
     * from the control token's.
     */
    fun decodeTeamSync(jwt: String): TeamSyncClaims {
        val obj = payload(jwt) ?: return EMPTY_TEAM_SYNC
        return TeamSyncClaims(
            deviceId = obj.stringClaim("sub"),
            principalId = obj.stringClaim("principal"),
            syncSpaceId = obj.stringClaim("space"),
            audience = obj.stringClaim("aud"),
            family = obj.stringClaim("fam"),
            expiresAtEpochSeconds = obj["exp"]?.jsonPrimitive?.longOrNull,
            membershipVersion = obj["mver"]?.jsonPrimitive?.longOrNull,
            deviceAuthorizationVersion = obj["dver"]?.jsonPrimitive?.longOrNull,
        )
    }

    private val json = Json { ignoreUnknownKeys = true }

    private fun payload(jwt: String): JsonObject? {
        val parts = jwt.split(".")
        // Only the header and payload are required. The payload is `parts[1]`, and a third or
        // later segment is ignored.
        if (parts.size < MIN_JWT_PARTS) return null
        return try {
            val raw = Base64.getUrlDecoder().decode(padBase64Url(parts[1]))
            val payloadJson = String(raw, StandardCharsets.UTF_8)
            json.parseToJsonElement(payloadJson).jsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Restores the `=` padding that base64url JWT segments omit.
     */
    private fun padBase64Url(value: String): String {
        // A 10-character segment has rem 2, so "==" is appended to reach 12. A remainder of 1
        // cannot be valid base64, and the decode failure becomes null above.
        val rem = value.length % BASE64_BLOCK
        return if (rem == 0) value else value + "=".repeat(BASE64_BLOCK - rem)
    }

    private fun JsonObject.stringClaim(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private val EMPTY = AccessClaims(subject = null, sessionId = null, organizationId = null, expiresAtEpochSeconds = null)

    private val EMPTY_TEAM =
        TeamControlClaims(
            deviceId = null,
            principalId = null,
            organizationId = null,
            syncSpaceId = null,
            audience = null,
            jti = null,
            expiresAtEpochSeconds = null,
        )

    private val EMPTY_TEAM_SYNC =
        TeamSyncClaims(
            deviceId = null,
            principalId = null,
            syncSpaceId = null,
            audience = null,
            family = null,
            expiresAtEpochSeconds = null,
            membershipVersion = null,
            deviceAuthorizationVersion = null,
        )

    private const val MIN_JWT_PARTS = 2
    private const val BASE64_BLOCK = 4
}
