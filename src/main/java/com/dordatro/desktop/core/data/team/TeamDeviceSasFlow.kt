package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamDeviceApprovalEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.crypto.Sas
import com.dordatro.desktop.core.logging.Logger

/**
 * Team device-approval operations: the TARGET computes its SAS and marks it
 * displayed; the APPROVER reads the pending device, derives the SAME SAS
 * locally and signs the approval with its identity key.
 */
class TeamDeviceSasFlow(
    private val identitySession: IdentitySessionProvider,
    private val identityStore: DeviceIdentityStore,
    private val controlSession: TeamControlSession,
    private val endpoint: TeamDeviceApprovalEndpoint,
    private val logger: Logger,
) {

    /**
     * TARGET side: derive the SAS from this device's identity and the
     * pending enrollment nonce.
     */
    suspend fun targetSas(registration: TeamDeviceRegistration): TeamTargetSas {
        // requireNotNull throws IllegalArgumentException when a registration lacks an enrollment
        // id, nonce or expiry, so no words are derived for it.
        val enrollmentId = requireNotNull(registration.participation.enrollmentId) {
            "registration has no pending Team enrollment"
        }
        val nonce = requireNotNull(registration.participation.enrollmentNonce) {
            "registration has no Team enrollment nonce"
        }
        val expiresAt = requireNotNull(registration.participation.enrollmentExpiresAtMillis) {
            "registration has no Team enrollment expiry"
        }
        val identity = requireNotNull(identityStore.current()) { "device identity missing" }
        // The approver derives its words from the same four inputs in fetchForApprover; if any
        // field differs on either side, the two word lists will not match.
        val words = Sas.deriveWords(
            ProtocolV1Transcripts.enrollmentVerify(
                newDeviceId = identity.deviceId,
                newX25519Public = identity.x25519PublicKey,
                newEd25519Public = identity.ed25519PublicKey,
                enrollmentNonce = nonce,
            ),
        )
        return TeamTargetSas(enrollmentId, words, expiresAt)
    }

    /** TARGET side: report that the SAS was displayed. */
    suspend fun markTargetDisplayed(target: TeamTargetSas) {
        val identity = requireNotNull(identityStore.current()) { "device identity missing" }
        val state = endpoint.verifyDisplayed(
            workosBearer = requireNotNull(identitySession.accessToken()) { "not signed in" },
            enrollmentId = target.enrollmentId,
            deviceId = identity.deviceId,
        )
        // Both pending and already active count as success; any other state throws
        // IllegalStateException.
        check(state == "PENDING_APPROVAL" || state == "ACTIVE") { "Team enrollment became $state" }
    }

    /** APPROVER side: read the pending device and derive the SAME SAS. */
    suspend fun fetchForApprover(binding: TeamSessionBinding, enrollmentId: String): TeamApproverSas {
        val pending = endpoint.read(controlSession.controlToken(binding), enrollmentId)
        // Words are only derived for a pending enrollment; any other state throws before
        // derivation.
        check(pending.state == "PENDING_APPROVAL") { "Team enrollment is ${pending.state}" }
        val words = Sas.deriveWords(
            ProtocolV1Transcripts.enrollmentVerify(
                newDeviceId = pending.deviceId,
                newX25519Public = pending.x25519PublicKey,
                newEd25519Public = pending.ed25519PublicKey,
                enrollmentNonce = pending.nonce,
            ),
        )
        return TeamApproverSas(pending, words)
    }

    /**
     * Sign the approval over the team device approval transcript of the
     * reviewed pending device and submit it.
     */
    suspend fun approve(binding: TeamSessionBinding, review: TeamApproverSas) {
        val pending = review.pending
        // The signature covers organization and sync space from the binding plus the exact device
        // keys and nonce the approver reviewed, not a fresh read.
        val transcript = ProtocolV1Transcripts.teamDeviceApproval(
            organizationId = binding.organizationId,
            syncSpaceId = binding.syncSpaceId,
            newDeviceId = pending.deviceId,
            newX25519Public = pending.x25519PublicKey,
            newEd25519Public = pending.ed25519PublicKey,
            enrollmentNonce = pending.nonce,
        )
        // A control token is requested for each call rather than reused from fetchForApprover.
        val state = endpoint.approve(
            controlToken = controlSession.controlToken(binding),
            enrollmentId = pending.enrollmentId,
            signature = identityStore.sign(transcript),
        )
        check(state == "ACTIVE") { "Team enrollment became $state" }
        // Logged only after the server reports ACTIVE; a failed check throws first.
        logger.info("team_device_sas_approved")
    }
}
