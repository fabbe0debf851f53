/*
 * Registers the local device into a team sync space in two rounds. It first gets an
 * organization-scoped bearer, then requests a challenge that carries the device's public keys,
 * then signs a transcript built from that challenge, and finally commits the signature. The bearer
 * is sent with both requests. One timestamp is both signed and sent, so the signed and submitted
 * values match. Each server reply is checked against the device id and expected scope before the
 * next step relies on it.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.OrganizationScopedBearer
import com.dordatro.desktop.core.auth.team.TeamChallengeTranscript
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamDeviceRegisterChallengeRequest
import com.dordatro.desktop.core.auth.team.TeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock

/**
 * Client-driven team-device registration. Signs the existing
 * `TeamChallengeTranscript` with the device identity key and carries the
 * WorkOS bearer obtained from [OrganizationScopedBearer]. Every scoped id
 * (principal/org/sync space) is taken from the server's challenge echo,
 * never fabricated on the client.
 *
 * Fail-closed: a globally revoked device, a challenge echo for another
 * device or audience, or a participation echo outside the requested scope
 * all abort the registration.
 */
class TeamDeviceRegistrar(
    private val identitySession: IdentitySessionProvider,
    private val identityStore: DeviceIdentityStore,
    private val endpoint: TeamDeviceRegistrationEndpoint,
    private val clock: Clock,
    private val logger: Logger,
) {
    /**
     * Created once per registrar from the same session provider and logger, so every register call
     * draws its bearer from one source.
     */
    private val bearerSource = OrganizationScopedBearer(identitySession, logger)

    /**
     * Steps run in a fixed order: bearer, identity, revocation check, challenge, echo check,
     * signing, commit, scope check. Any failure throws, so no partial TeamDeviceRegistration is
     * ever returned.
     */
    suspend fun register(
        displayName: String,
        platform: TeamDevicePlatform,
        providerOrganizationRef: String? = null,
    ): TeamDeviceRegistration {
        // A name such as "  " fails here with IllegalArgumentException rather than
        // TeamSetupException, before any network or key work.
        require(displayName.isNotBlank()) { "device display name is blank" }
        // Fetched before ensureIdentity, so an authentication failure stops the call before the
        // identity store is touched.
        val bearer = workosBearer(providerOrganizationRef)
        val identity = identityStore.ensureIdentity()
        // Checked before the challenge request, so a revoked device never sends its public keys to
        // the endpoint.
        if (!identityStore.isGloballyActive()) {
            throw TeamSetupException(
                TeamSetupErrorCode.DEVICE_GLOBALLY_REVOKED,
                "device globally revoked",
            )
        }
        val challenge = endpoint.requestChallenge(
            TeamDeviceRegisterChallengeRequest(
                workosBearer = bearer,
                deviceId = identity.deviceId,
                x25519PublicKey = identity.x25519PublicKey,
                ed25519PublicKey = identity.ed25519PublicKey,
                displayName = displayName,
                platform = platform,
            ),
        )
        // Only audience and device id are compared here. The principal, organization and sync
        // space ids are taken from the challenge as given.
        verifyEcho(challenge, identity.deviceId.value, AUDIENCE_TEAM_REGISTER)
        // Read once and reused in both the transcript and the commit. Two separate readings could
        // make the signed timestamp differ from the one submitted.
        val signedAtUtcMs = clock.millis()
        // The scoped ids in the signed transcript are the server's echo,
        // never client-fabricated.
        val transcript = TeamChallengeTranscript.bytes(
            challengeId = challenge.challengeId,
            challengeNonce = challenge.nonce,
            principalId = challenge.principalId,
            deviceId = identity.deviceId,
            organizationId = challenge.organizationId,
            syncSpaceId = challenge.syncSpaceId,
            audience = challenge.audience,
            clientTimestampMillis = signedAtUtcMs,
        )
        // Only the signature and the transcript's inputs go to the commit; the transcript bytes
        // themselves are not sent.
        val signature = identityStore.sign(transcript)
        val participation = endpoint.commit(
            TeamDeviceProofCommit(
                workosBearer = bearer,
                challengeId = challenge.challengeId,
                deviceId = identity.deviceId,
                syncSpaceId = challenge.syncSpaceId,
                nonce = challenge.nonce,
                clientTimestampMillis = signedAtUtcMs,
                signature = signature,
            ),
        )
        // Defense in depth: the canonical response must echo the exact
        // scoped ids registered.
        if (participation.deviceId != identity.deviceId ||
            participation.syncSpaceId != challenge.syncSpaceId
        ) {
            // The sync space is compared with the challenge's value, because the client never
            // supplies one of its own.
            throw TeamSetupException(
                TeamSetupErrorCode.RESPONSE_INVALID,
                "participation echo out of scope",
            )
        }
        // Logs only the created flag and the authorization state name, with no ids or keys.
        logger.info(
            "team_device_registered",
            "created" to participation.created,
            "authorization" to participation.authorizationState.name,
        )
        return TeamDeviceRegistration(
            principalId = challenge.principalId,
            organizationId = challenge.organizationId,
            syncSpaceId = challenge.syncSpaceId,
            participation = participation,
        )
    }

    private fun verifyEcho(
        challenge: TeamDeviceScopedChallenge,
        deviceId: String,
        audience: String,
    ) {
        // The device id is compared on its string value, since register passes
        // identity.deviceId.value.
        if (challenge.audience != audience || challenge.deviceId.value != deviceId) {
            throw TeamSetupException(
                TeamSetupErrorCode.RESPONSE_INVALID,
                "challenge echo out of scope",
            )
        }
    }

    /**
     * Maps AuthException by retryable: true gives PROVIDER_UNAVAILABLE and false gives
     * WORKOS_BEARER_UNAVAILABLE, keeping the original as the cause. Other exception types
     * propagate unchanged.
     */
    private suspend fun workosBearer(providerOrganizationRef: String?): String =
        try {
            bearerSource.bearer(providerOrganizationRef)
        } catch (error: AuthException) {
            val code = if (error.retryable) {
                TeamSetupErrorCode.PROVIDER_UNAVAILABLE
            } else {
                TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE
            }
            logger.warn("team_device_register_bearer_unavailable", "code" to code.name)
            throw TeamSetupException(code, "workos bearer unavailable", error)
        }

    companion object {
        /** Audience expected in the challenge echo; a mismatch fails
         *  closed in [verifyEcho]. */
        const val AUDIENCE_TEAM_REGISTER: String = "dordatro-team-register-v1"
    }
}
