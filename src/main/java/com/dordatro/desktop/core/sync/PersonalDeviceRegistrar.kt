/*
 * Registers the local device identity with a signed-in account's personal sync space, and records
 * the result in the workspace's sync profile row. Each public operation first resolves the account
 * through accountCall, then compares any stored registration with the account the server reports.
 * Registration and slot claims share proveAndCommit: it fetches a challenge, checks the
 * challenge's audience, signs a transcript with the device key, commits, verifies the scope of the
 * reply, and only then writes the profile row under the write lock. Start-over follows the same
 * challenge-and-sign path but needs an existing matching registration and writes nothing locally.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.RegistrationChallenge
import com.dordatro.desktop.core.billing.RegistrationDevice
import com.dordatro.desktop.core.billing.RegistrationProof
import com.dordatro.desktop.core.billing.SyncStartOver
import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.database.global.GlobalDatabase
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Both account and accountBearer default to null, and without both of them every account operation
 * fails with NOT_SIGNED_IN. resetForeignRegistration lets registerForAccount discard a
 * registration held by another account instead of rejecting it.
 */
class PersonalDeviceRegistrar(
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val identityStore: DeviceIdentityStore,
    private val secretStore: SecretStore,
    private val clock: Clock,
    private val logger: Logger,
    private val platform: String = detectPlatform(),
    private val account: AccountEndpoint? = null,
    private val accountBearer: (suspend () -> String)? = null,
    private val resetForeignRegistration: Boolean = false,
) {
    /**
     * A registration exists only when the profile row has both a sync space id and a personal
     * identity id, and the identity store already holds a device id. Any missing piece yields
     * null. Unlike localDeviceId, this reads identityStore.current rather than calling
     * ensureIdentity.
     */
    suspend fun current(): PersonalRegistration? = withContext(ioDispatcher) {
        val row = globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        val spaceId = row?.sync_space_id
        val identityId = row?.personal_identity_id
        val deviceId = identityStore.current()?.deviceId
        if (spaceId != null && identityId != null && deviceId != null) {
            PersonalRegistration(spaceId, identityId, deviceId.value)
        } else {
            null
        }
    }

    /**
     * Uses ensureIdentity, the same call the registration flows fall back to for their signing
     * identity.
     */
    suspend fun localDeviceId(): String =
        withContext(ioDispatcher) { identityStore.ensureIdentity().deviceId.value }

    /**
     * True only when all three fields that current checks are present.
     */
    suspend fun isRegistered(): Boolean = current() != null

    /** Register this device against the account's personal sync space. Idempotent per machine. */
    suspend fun registerForAccount(deviceDisplayName: String): PersonalRegistration {
        // A blank name fails with IllegalArgumentException before any network call; the name is
        // trimmed later, in registrationDevice.
        require(deviceDisplayName.isNotBlank()) { "device display name is required" }
        // The account is resolved before local state is read, so the comparison below uses the
        // personal identity id the server reports now.
        val call = accountCall()
        current()?.let { existing ->
            if (!forgetForeignRegistration(existing, accountStatus = call.status)) {
                requireSameAccount(existing, call.status)
                return existing
            }
        }
        return proveAndCommit(call, deviceDisplayName, claim = null)
    }

    /** Claim the account slot named by [target] for this device. */
    suspend fun claimSlot(
        deviceDisplayName: String,
        target: ClaimTarget,
    ): PersonalRegistration {
        require(deviceDisplayName.isNotBlank()) { "device display name is required" }
        val call = accountCall()
        // No foreign reset is tried here: a registration for another account is rejected, while a
        // matching one still goes on to a new signed claim.
        current()?.let { requireSameAccount(it, call.status) }
        return proveAndCommit(call, deviceDisplayName, claim = target)
    }

    /**
     * Start the account's sync over with this registered device, using a
     * signed start-over challenge.
     */
    suspend fun startSyncOver(deviceDisplayName: String): SyncStartOver {
        require(deviceDisplayName.isNotBlank()) { "device display name is required" }
        val call = accountCall()
        // error throws IllegalStateException when there is no local registration, so start-over
        // never runs for an unregistered device.
        val existing = current() ?: error("this device is not registered to the account")
        requireSameAccount(existing, call.status)
        val identity = identityStore.ensureIdentity()
        val device = registrationDevice(identity, deviceDisplayName)
        val challenge = call.endpoint.startOverChallenge(call.bearer, device)
        // The audience check stops this flow from signing a challenge that was issued for
        // registration or for a claim.
        if (challenge.audience != AUDIENCE_PERSONAL_START_OVER) {
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "unexpected challenge audience")
        }
        val proof = signChallenge(challenge, identity)
        val result = call.endpoint.startSyncOver(call.bearer, proof)
        // The result must name the resolved account's sync space and this exact device, or it is
        // treated as malformed.
        if (result.syncSpaceId != call.status.syncSpaceId ||
            result.deviceId != identity.deviceId.value
        ) {
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "start-over scope mismatch")
        }
        // Only counts are logged, not the removed or cancelled device ids.
        logger.info(
            "personal_sync_start_over",
            "removed" to result.removedDeviceIds.size,
            "cancelledJoins" to result.cancelledJoinDeviceIds.size,
        )
        return result
    }

    private suspend fun accountCall(): AccountCall {
        val endpoint = account ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "no account sign-in")
        val bearer = accountBearer ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "no account sign-in")
        // Only AuthException is mapped to NOT_SIGNED_IN; any other failure from the token supplier
        // propagates unchanged.
        val token = try {
            bearer()
        } catch (e: AuthException) {
            throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in to Dordatro first", e)
        }
        // resolvePersonal runs once per public operation, and its status is reused both for the
        // account comparison and for the response scope checks.
        return AccountCall(endpoint, token, endpoint.resolvePersonal(token))
    }

    /**
     * Bundles the endpoint, the bearer token and the resolved status so that the calls within one
     * operation share them.
     */
    private class AccountCall(
        val endpoint: AccountEndpoint,
        val bearer: String,
        val status: PersonalAccountStatus,
    )

    /** Rejects a local registration that belongs to a different account. */
    private fun requireSameAccount(
        existing: PersonalRegistration,
        accountStatus: PersonalAccountStatus,
    ) {
        if (existing.personalIdentityId != accountStatus.personalIdentityId) {
            logger.warn("personal_registration_account_conflict")
            throw AccountException(AccountErrorCode.ACCOUNT_DEVICE_CONFLICT, "registered to another account")
        }
    }

    private suspend fun forgetForeignRegistration(
        existing: PersonalRegistration,
        accountStatus: PersonalAccountStatus,
    ): Boolean {
        // Returns false, keeping the registration, when resets are disabled or the identity ids
        // match; only a foreign registration with resets enabled is cleared.
        if (
            !resetForeignRegistration ||
            existing.personalIdentityId == accountStatus.personalIdentityId
        ) {
            return false
        }
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                globalDatabase.syncProfileQueries.clearLocalOnlyParticipation(
                    clock.instant(),
                    workspaceId,
                )
            }
        }
        // The clear is confirmed by reading the profile again. If a registration still shows,
        // false is returned and registerForAccount then throws the conflict through
        // requireSameAccount.
        val cleared = current() == null
        if (cleared) logger.warn("personal_registration_foreign_reset")
        return cleared
    }

    /** The one signed commit, whether via registration or a claim of the named slot. */
    private suspend fun proveAndCommit(
        call: AccountCall,
        deviceDisplayName: String,
        claim: ClaimTarget?,
    ): PersonalRegistration {
        // replaceCopiedIdentity takes precedence, and ensureIdentity is used only when it returns
        // null. The chosen identity's device id is both signed and required back in the reply.
        val identity = identityStore.replaceCopiedIdentity() ?: identityStore.ensureIdentity()
        if (resetForeignRegistration) {
            logger.info("personal_registration_device", "deviceId" to identity.deviceId)
        }
        val device = registrationDevice(identity, deviceDisplayName)
        val challenge = call.endpoint.registrationChallenge(call.bearer, device, claim)
        // A null claim expects the register audience, and any claim expects the claim audience.
        val expectedAudience = if (claim == null) AUDIENCE_PERSONAL_REGISTER else AUDIENCE_PERSONAL_CLAIM
        if (challenge.audience != expectedAudience) {
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "unexpected challenge audience")
        }
        val proof = signChallenge(challenge, identity)
        val registration = if (claim != null) {
            call.endpoint.commitClaim(call.bearer, proof, claim)
        } else {
            call.endpoint.commitRegistration(call.bearer, proof)
        }
        // The answer must be scoped to exactly the account we resolved
        // and the device we proved - anything else is a malformed response.
        if (
            registration.personalIdentityId != call.status.personalIdentityId ||
            registration.syncSpaceId != call.status.syncSpaceId ||
            registration.deviceId != identity.deviceId.value
        ) {
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "registration scope mismatch")
        }
        // The local write happens only after every scope check passes, so a mismatched reply
        // leaves the profile row untouched.
        recordParticipation(registration.syncSpaceId, registration.personalIdentityId)
        // The legacy license alias is removed once the device is registered.
        secretStore.delete(LEGACY_LICENSE_ALIAS)
        // The log marks which commit path ran, account or claim.
        logger.info("personal_device_registered", "via" to (if (claim == null) "account" else "claim"))
        // The device id comes from the local identity, which the check above has already matched
        // against the server's value.
        return PersonalRegistration(registration.syncSpaceId, registration.personalIdentityId, identity.deviceId.value)
    }

    /**
     * Sends the trimmed display name, the platform and both public keys of the identity being
     * registered.
     */
    private fun registrationDevice(
        identity: DeviceIdentity,
        deviceDisplayName: String,
    ): RegistrationDevice = RegistrationDevice(
        deviceId = identity.deviceId.value,
        displayName = deviceDisplayName.trim(),
        platform = platform,
        x25519PublicKey = identity.x25519PublicKey,
        ed25519PublicKey = identity.ed25519PublicKey,
    )

    @Throws(AccountException::class)
    private fun signChallenge(
        challenge: RegistrationChallenge,
        identity: DeviceIdentity,
    ): RegistrationProof {
        // A single clock read is used for both the transcript and the proof, so the timestamp that
        // is signed equals the one that is sent.
        val proofAt = clock.millis()
        // The transcript binds challenge id, nonce, device id, audience and timestamp. An
        // IllegalArgumentException while building it comes from server-supplied fields, so it
        // becomes RESPONSE_INVALID.
        val transcript = try {
            ProtocolV1Transcripts.sessionChallenge(
                challengeId = challenge.challengeId,
                challengeNonce = challenge.nonce,
                deviceId = identity.deviceId,
                audience = challenge.audience,
                clientTimestampMillis = proofAt,
            )
        } catch (e: IllegalArgumentException) {
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "malformed registration challenge", e)
        }
        // The signature comes from identityStore.sign over the transcript; the challenge id, nonce
        // and timestamp are echoed so the server can rebuild the transcript.
        return RegistrationProof(
            challengeId = challenge.challengeId,
            deviceId = identity.deviceId.value,
            nonce = challenge.nonce,
            clientTimestampMillis = proofAt,
            signature = identityStore.sign(transcript),
        )
    }

    private suspend fun recordParticipation(syncSpaceId: String, personalIdentityId: String) {
        // The mode is read and the row upserted inside one write-lock block, so both steps run
        // under the same lock.
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                val queries = globalDatabase.syncProfileQueries
                // The stored mode string, or null when no row exists, goes through
                // SyncMode.fromStorage, so the upsert writes back the mode that row already had.
                val mode = SyncMode.fromStorage(queries.selectProfile(workspaceId).executeAsOneOrNull()?.mode)
                // Records the space, the identity, the fixed state string ALLOWED and the current
                // time for this workspace.
                queries.upsertParticipation(
                    workspaceId,
                    mode.name,
                    syncSpaceId,
                    personalIdentityId,
                    "ALLOWED",
                    clock.instant(),
                )
            }
        }
    }

    private companion object {
        /** Secret store alias of the legacy standalone license, deleted after registration. */
        const val LEGACY_LICENSE_ALIAS = "sync.license.v1"

        /**
         * Any os.name that contains "win" after lowercasing, such as "Windows 11", gives WINDOWS;
         * every other value is reported as MACOS.
         */
        fun detectPlatform(): String = if (System.getProperty("os.name").lowercase().contains("win")) "WINDOWS" else "MACOS"

        /**
         * Each flow compares the challenge's audience with its own constant before signing, and
         * the signed transcript includes the audience.
         */
        const val AUDIENCE_PERSONAL_REGISTER = "dordatro-personal-register-v1"
        const val AUDIENCE_PERSONAL_CLAIM = "dordatro-personal-claim-v1"
        const val AUDIENCE_PERSONAL_START_OVER = "dordatro-personal-start-over-v1"
    }
}
