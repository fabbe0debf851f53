package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import java.time.Clock
import java.util.Base64

/**
 * [SyncSessionProvider] that performs the device-identity signed exchange against the
 * Dordatro Sync control plane, then caches the issued access token and sync capability.
 *
 * Exchange: it requests a challenge for the current device identity, signs the
 * `session-challenge` transcript with the identity store's key, and exchanges the signature
 * for an access token.
 *
 * The access token and capability are cached until 30s before their stated expiry;
 * [invalidate] drops both to force re-issuance.
 */
public class DeviceSessionProvider(
    private val client: KtorSyncClient,
    private val identityStore: DeviceIdentityStore,
    private val clock: Clock,
    private val accountSignedIn: () -> Boolean = { true },
) : SyncSessionProvider {
    private var cachedToken: Cached? = null
    private var cachedCapability: Cached? = null

    override suspend fun accessToken(): String {
        requireSignedIn()
        cachedToken?.takeIf { clock.millis() < it.expiresAtMillis }?.let { return it.value }
        val identity = identityStore.current()
            ?: throw SyncException(SyncErrorCode.DEVICE_NOT_APPROVED, "no device identity")
        val challenge = client.sessionChallenge(identity.deviceId.value)
        // One timestamp goes into both the signed transcript and the request, so both carry the
        // same value.
        val issuedAt = clock.millis()
        // The transcript signs the decoded nonce bytes, while the request sends the nonce string
        // exactly as received.
        val transcript =
            ProtocolV1Transcripts.sessionChallenge(
                challengeId = challenge.challengeId,
                challengeNonce = Base64.getUrlDecoder().decode(challenge.nonce),
                deviceId = identity.deviceId,
                audience = "dordatro-control-v1",
                clientTimestampMillis = issuedAt,
            )
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(identityStore.sign(transcript))
        val response =
            client.sessionExchange(
                SessionExchangeRequestDto(
                    challengeId = challenge.challengeId,
                    deviceId = identity.deviceId.value,
                    nonce = challenge.nonce,
                    clientTimestampMillis = issuedAt,
                    signature = signature,
                ),
            )
        // Expiry is measured from after the exchange returns and cut short by the margin:
        // expiresInSeconds = 300 caches for 270 s (270000 ms). At 30 s or less the expiry is
        // already past, so every call exchanges again.
        return Cached(
            value = response.accessToken,
            expiresAtMillis = clock.millis() + (response.expiresInSeconds - REFRESH_MARGIN_SECONDS) * MILLIS_PER_SECOND,
        ).also { cachedToken = it }.value
    }

    override suspend fun capability(): String {
        requireSignedIn()
        cachedCapability?.takeIf { clock.millis() < it.expiresAtMillis }?.let { return it.value }
        // A stale or empty token cache makes this run a full signed exchange first. The capability
        // keeps its own expiry apart from the token's.
        val access = accessToken()
        return client.syncCapability(access).let { response ->
            Cached(
                value = response.capability,
                expiresAtMillis =
                    clock.millis() + (response.expiresInSeconds - REFRESH_MARGIN_SECONDS) *
                        MILLIS_PER_SECOND,
            ).also { cachedCapability = it }.value
        }
    }

    override fun invalidate() {
        cachedToken = null
        cachedCapability = null
    }

    private fun requireSignedIn() {
        if (!accountSignedIn()) {
            // The caches are cleared, so signing in again always starts with a fresh exchange.
            invalidate()
            throw SyncException(SyncErrorCode.ACCOUNT_SIGNED_OUT, "no Dordatro account is signed in")
        }
    }

    private class Cached(val value: String, val expiresAtMillis: Long)

    private companion object {
        /** Re-request a credential this many seconds before its stated expiry. */
        const val REFRESH_MARGIN_SECONDS = 30
        const val MILLIS_PER_SECOND = 1000L
    }
}
