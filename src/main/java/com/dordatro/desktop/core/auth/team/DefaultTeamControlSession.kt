package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default Organization-scoped Team-Control Token session.
 *
 * [controlToken] returns a cached Token when still fresh, else runs the flow:
 *
 *  1. acquire the WorkOS bearer via the shared [OrganizationScopedBearer];
 *  2. request a challenge for the requested
 *     `(organization_id, own Principal, sync space)` Binding;
 *  3. sign the challenge transcript with the device identity
 *     ([DeviceIdentityStore.sign]);
 *  4. exchange the bearer + signed proof for the scoped Token.
 *
 * Preconditions checked client-side before the bearer is acquired:
 *  - fail closed with no local device identity;
 *  - [DeviceIdentityStore.isGloballyActive] false ⇒ no exchange.
 */
internal class DefaultTeamControlSession(
    private val identitySession: IdentitySessionProvider,
    private val identityStore: DeviceIdentityStore,
    private val endpoint: TeamSessionEndpoint,
    private val clock: Clock,
    private val logger: Logger,
    /** Organization ref for the WorkOS bearer request; null when there is none. */
    private val providerOrganizationRef: () -> String? = { null },
    private val bearerSource: OrganizationScopedBearer =
        OrganizationScopedBearer(identitySession, logger),
) : TeamControlSession {

    // Keyed by the full binding, so a Token issued for one organization, Principal or sync space
    // is never returned for another. Only Tokens that passed the scope check are stored.
    private val cache = ConcurrentHashMap<TeamSessionBinding, TeamControlToken>()
    // A single mutex for all bindings, so exchanges run one at a time, even for different
    // bindings.
    private val exchangeMutex = Mutex()

    override suspend fun controlToken(binding: TeamSessionBinding): TeamControlToken {
        // Lock-free fast path. A missing or near-expiry entry falls through to the serialized
        // exchange.
        fresh(binding)?.let { return it }
        return exchangeMutex.withLock {
            // Another caller may have completed the exchange while we waited.
            fresh(binding) ?: exchange(binding)
        }
    }

    override fun invalidate() {
        // Drops every binding's Token, so the next controlToken call for any binding runs the full
        // exchange.
        cache.clear()
    }

    // A Token is fresh only while now is more than 30 s before expiry. One expiring at 100_000 ms
    // is fresh up to 69_999 ms. Stale entries stay in the map until the next exchange overwrites
    // them.
    private fun fresh(binding: TeamSessionBinding): TeamControlToken? =
        cache[binding]?.takeIf { clock.millis() < it.claims.expiresAtMillis - EXPIRY_SKEW_MILLIS }

    private suspend fun exchange(binding: TeamSessionBinding): TeamControlToken {
        // No local device identity ⇒ no exchange.
        val identity = identityStore.current()
            ?: throw TeamSessionException(
                TeamSessionErrorCode.DEVICE_PROOF_UNAVAILABLE,
                "no device identity",
            )
        // A globally revoked device gets no exchange.
        if (!identityStore.isGloballyActive()) {
            throw TeamSessionException(
                TeamSessionErrorCode.DEVICE_GLOBALLY_REVOKED,
                "device globally revoked",
            )
        }
        val bearer = workosBearer()
        val challenge = endpoint.requestChallenge(
            TeamChallengeRequest(
                workosBearer = bearer,
                binding = binding,
                deviceId = identity.deviceId,
                providerOrganizationRef = null,
            ),
        )
        // The server must answer for the Principal we asked about; this guards
        // a mis-scoped transcript.
        if (challenge.principalId != binding.principalId) {
            throw TeamSessionException(
                TeamSessionErrorCode.TOKEN_INVALID,
                "issued challenge Principal does not match requested binding",
            )
        }
        // Read once so the signed transcript and the exchange request carry the same device time.
        val deviceTimeMillis = clock.millis()
        val transcript = TeamChallengeTranscript.bytes(
            challengeId = challenge.challengeId,
            challengeNonce = challenge.nonce,
            principalId = challenge.principalId,
            deviceId = identity.deviceId,
            organizationId = binding.organizationId,
            syncSpaceId = binding.syncSpaceId,
            audience = challenge.audience,
            clientTimestampMillis = deviceTimeMillis,
        )
        // The exchange request repeats the challenge ID, nonce and device time that went into this
        // transcript.
        val signature = identityStore.sign(transcript)
        val token = endpoint.exchange(
            TeamExchangeRequest(
                workosBearer = bearer,
                challengeId = challenge.challengeId,
                deviceId = identity.deviceId,
                binding = binding,
                clientTimestampMillis = deviceTimeMillis,
                nonce = challenge.nonce,
                signature = signature,
                providerOrganizationRef = null,
            ),
        )
        // Defense in depth: a Token whose scope does not match the requested
        // binding is rejected and never cached.
        if (token.claims.organizationId != binding.organizationId ||
            token.claims.syncSpaceId != binding.syncSpaceId ||
            token.claims.principalId != binding.principalId
        ) {
            throw TeamSessionException(
                TeamSessionErrorCode.TOKEN_INVALID,
                "issued token scope does not match requested binding",
            )
        }
        // Cached only after every check above passes. Any throw leaves the cache unchanged.
        cache[binding] = token
        // Only the jti is logged.
        logger.info("team_control_token_issued", "jti" to token.claims.jti)
        return token
    }

    private suspend fun workosBearer(): String = try {
        bearerSource.bearer(providerOrganizationRef())
    } catch (e: AuthException) {
        // Retryable auth failures map to PROVIDER_UNAVAILABLE and all others to
        // WORKOS_BEARER_UNAVAILABLE. The AuthException is kept as the cause.
        val code = if (e.retryable) TeamSessionErrorCode.PROVIDER_UNAVAILABLE
        else TeamSessionErrorCode.WORKOS_BEARER_UNAVAILABLE
        logger.warn("team_control_bearer_unavailable", "code" to code.name)
        throw TeamSessionException(code, "workos bearer unavailable", cause = e)
    }

    private companion object {
        /** Re-exchange a Token closer than this to expiry. */
        const val EXPIRY_SKEW_MILLIS = 30_000L
    }
}
