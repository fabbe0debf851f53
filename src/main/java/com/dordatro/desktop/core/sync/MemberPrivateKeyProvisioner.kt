/*
 * Delivers a member-private sync key to a principal's devices and installs the server's current
 * wrap of that key on this device. For delivery, the code wraps one key for every target in a
 * server-issued task, signs the delivery transcript with the device identity and commits the
 * wraps. Both public entry points fetch a control token for the binding and check it against the
 * binding first. If the server reports a stale authorization version, each invalidates the session
 * and retries once. The key comes from the local key manager, from fresh random bytes when the
 * task demands them, or from the unwrapped current wrap, and keys not held locally are installed
 * only after the commit. Key, transcript and signature buffers are zeroed in finally blocks on
 * every exit path.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.CurrentMemberPrivateKeyWrap
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryCommit
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyWrap
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamMemberPrivateEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.auth.team.requireBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.MemberPrivateKeyDeliveryTranscript
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceListEntryDto
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Keeps no mutable state of its own, so every call reads the token, the pending task and the
 * device identity again.
 */
class MemberPrivateKeyProvisioner(
    private val keyManager: KeyManager,
    private val sessions: TeamControlSession,
    private val endpoint: TeamMemberPrivateEndpoint,
    private val identityStore: DeviceIdentityStore,
    private val logger: Logger,
) : MemberPrivateCurrentKeyInstaller {
    /** Returns the number of targets the member-private key was wrapped for. */
    suspend fun provision(binding: TeamSessionBinding): Int =
        try {
            provisionOnce(binding)
        } catch (error: TeamSetupException) {
            // Only AUTHZ_VERSION_STALE earns the second attempt, which runs after the session is
            // invalidated; any failure of that attempt propagates unchanged.
            if (error.code != TeamSetupErrorCode.AUTHZ_VERSION_STALE) throw error
            sessions.invalidate()
            provisionOnce(binding)
        }

    private suspend fun provisionOnce(binding: TeamSessionBinding): Int {
        val token = sessions.controlToken(binding).requireBinding(binding)
        validateTokenBinding(binding, token)
        // Having no pending task is not an error and reports zero targets.
        val task = endpoint.pendingTask(token) ?: return 0
        // An IllegalArgumentException is not a TeamSetupException, so a missing identity skips the
        // stale-version retry in provision.
        val identity = identityStore.current() ?: throw IllegalArgumentException("device identity unavailable")
        validateTask(task, token, identity.deviceId, identity.x25519PublicKey)
        val stream = SyncStream.MemberPrivate(task.principalId)
        val epoch = KeyEpoch(task.epoch)
        val keyCandidate = keyCandidate(task, token, identity.deviceId)
        val key = keyCandidate.bytes
        try {
            // Each context binds the wrap to the scope, principal, epoch and target device, so a
            // wrap cannot be reused for another device or epoch; the wraps keep the order of
            // task.targets.
            val wraps =
                task.targets.map { target ->
                    MemberPrivateKeyWrap(
                        targetDeviceId = target.deviceId,
                        wrappedKey =
                            HpkeDeviceKeyWrap.wrap(
                                recipientPublicKey = target.x25519PublicKey,
                                secret = key,
                                contextInfo =
                                    ProtocolV1Transcripts.keyWrapContext(
                                        KeyScope.MEMBER_PRIVATE,
                                        task.principalId.value,
                                        epoch,
                                        target.deviceId,
                                    ),
                            ),
                    )
                }
            // The transcript is zeroed even if signing throws.
            val transcript = MemberPrivateKeyDeliveryTranscript.commit(task, wraps)
            val signature =
                try {
                    identityStore.sign(transcript)
                } finally {
                    transcript.fill(0)
                }
            try {
                try {
                    endpoint.commit(token, MemberPrivateKeyDeliveryCommit(task, wraps, signature))
                } catch (error: TeamSetupException) {
                    // Non-retryable errors, and keys that came from the local store or the current
                    // wrap, are rethrown directly; only a freshly generated key is checked against
                    // the server.
                    if (!error.retryable || keyCandidate.source != KeySource.FRESH_GENERATED) {
                        throw error
                    }
                    // A retryable failure may still have committed; accept it if the server holds this key.
                    if (!currentWrapMatches(token, task, identity.deviceId, key)) {
                        throw error
                    }
                    logger.info("member_private_key_delivery_reconciled", "targets" to wraps.size)
                }
                // Local keys are already in the key manager. Fresh and recovered keys are
                // installed only once the commit succeeded or was reconciled, so a failed delivery
                // never installs a fresh key this device alone would hold.
                if (keyCandidate.installAfterCommit) keyManager.installKey(stream, epoch, key, current = true)
            } finally {
                signature.fill(0)
            }
            // Also logged after a reconciled commit, so a reconciled delivery writes both log
            // entries.
            logger.info("member_private_key_delivery_committed", "targets" to wraps.size)
            return wraps.size
        } finally {
            key.fill(0)
        }
    }

    override suspend fun installCurrent(binding: TeamSessionBinding) {
        try {
            installCurrentOnce(binding)
        } catch (error: TeamSetupException) {
            if (error.code != TeamSetupErrorCode.AUTHZ_VERSION_STALE) throw error
            sessions.invalidate()
            installCurrentOnce(binding)
        }
    }

    private suspend fun installCurrentOnce(binding: TeamSessionBinding) {
        val token = sessions.controlToken(binding).requireBinding(binding)
        validateTokenBinding(binding, token)
        val identity = identityStore.current() ?: throw IllegalArgumentException("device identity unavailable")
        // The token must belong to this device before its wrap can be unwrapped with the local
        // identity.
        require(identity.deviceId == token.claims.deviceId) { "control token is bound to another device" }
        val principalId = token.claims.principalId
        // With no current wrap on the server there is nothing to install, and the call returns
        // quietly.
        val wrap = endpoint.currentWrap(token) ?: return
        require(wrap.principalId == principalId) { "member-private wrap is bound to another principal" }
        require(wrap.epoch > 0) { "member-private wrap epoch must be positive" }
        val epoch = KeyEpoch(wrap.epoch)
        val raw = unwrapCurrent(wrap, principalId, epoch, identity.deviceId)
        try {
            keyManager.installKey(SyncStream.MemberPrivate(principalId), epoch, raw, current = true)
        } finally {
            raw.fill(0)
        }
    }

    private suspend fun keyCandidate(
        task: MemberPrivateKeyDeliveryTask,
        token: TeamControlToken,
        localDeviceId: DeviceId,
    ): KeyCandidate {
        val stream = SyncStream.MemberPrivate(task.principalId)
        val epoch = KeyEpoch(task.epoch)
        return try {
            // For a task whose key is absent locally with freshKeyRequired set, the result is 32
            // random bytes. With freshKeyRequired unset, the server's current wrap must supply the
            // key for the same epoch. Any SyncException code other than KEY_WRAP_MISSING
            // propagates.
            KeyCandidate(keyManager.keyFor(stream, epoch), KeySource.LOCAL, installAfterCommit = false)
        } catch (error: SyncException) {
            if (error.code != SyncErrorCode.KEY_WRAP_MISSING) throw error
            if (task.freshKeyRequired) {
                val raw = ByteArray(RAW_KEY_BYTES)
                // A new SecureRandom is created for each generated key.
                SecureRandom().nextBytes(raw)
                return KeyCandidate(raw, KeySource.FRESH_GENERATED, installAfterCommit = true)
            }
            val recovered = recoverCurrent(token, task, localDeviceId)
            KeyCandidate(recovered, KeySource.CURRENT_WRAP, installAfterCommit = true)
        }
    }

    private suspend fun recoverCurrent(
        token: TeamControlToken,
        task: MemberPrivateKeyDeliveryTask,
        localDeviceId: DeviceId,
    ): ByteArray {
        // requireNotNull and require throw IllegalArgumentException, so a missing or mismatched
        // wrap aborts provisioning instead of triggering the retry.
        val wrap = requireNotNull(endpoint.currentWrap(token)) { "member-private current wrap unavailable" }
        require(wrap.principalId == task.principalId) { "member-private wrap is bound to another principal" }
        require(wrap.epoch == task.epoch) { "member-private wrap epoch does not match the task" }
        return unwrapCurrent(wrap, task.principalId, KeyEpoch(task.epoch), localDeviceId)
    }

    private fun unwrapCurrent(
        wrap: CurrentMemberPrivateKeyWrap,
        principalId: PrincipalId,
        epoch: KeyEpoch,
        localDeviceId: DeviceId,
    ): ByteArray {
        // Only wrap algorithm version 1 is accepted.
        require(wrap.wrapAlgorithmVersion == 1) { "unsupported member-private wrap version" }
        // The wrapped key must be between 1 and 16384 bytes before any unwrapping is attempted.
        require(wrap.wrappedKey.isNotEmpty() && wrap.wrappedKey.size <= MAX_WRAPPED_KEY_BYTES) {
            "member-private wrapped key has invalid size"
        }
        val raw =
            identityStore.unwrapKey(
                wrapped = wrap.wrappedKey,
                contextInfo = ProtocolV1Transcripts.keyWrapContext(KeyScope.MEMBER_PRIVATE, principalId.value, epoch, localDeviceId),
            )
        // Anything other than exactly 32 bytes is zeroed before the exception so the rejected
        // material does not linger.
        if (raw.size != RAW_KEY_BYTES) {
            raw.fill(0)
            throw IllegalArgumentException("member-private key has invalid size")
        }
        return raw
    }

    private suspend fun currentWrapMatches(
        token: TeamControlToken,
        task: MemberPrivateKeyDeliveryTask,
        localDeviceId: DeviceId,
        candidate: ByteArray,
    ): Boolean {
        // Any recovery failure counts as a mismatch, so the caller rethrows the original commit
        // error. Cancellation is still rethrown so coroutine cancellation is not swallowed.
        val recovered =
            try {
                recoverCurrent(token, task, localDeviceId)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                return false
            }
        return try {
            // The recovered copy is compared by content and then zeroed whether or not it matched.
            recovered.contentEquals(candidate)
        } finally {
            recovered.fill(0)
        }
    }

    private fun validateTokenBinding(
        binding: TeamSessionBinding,
        token: TeamControlToken,
    ) {
        // Organization, SyncSpace and principal must all match, or provisioning and installation
        // stop before any endpoint call that uses the token.
        require(token.claims.organizationId == binding.organizationId) { "control token organization mismatch" }
        require(token.claims.syncSpaceId == binding.syncSpaceId) { "control token SyncSpace mismatch" }
        require(token.claims.principalId == binding.principalId) { "control token Principal mismatch" }
    }

    private fun validateTask(
        task: MemberPrivateKeyDeliveryTask,
        token: TeamControlToken,
        localDeviceId: DeviceId,
        localX25519PublicKey: ByteArray,
    ) {
        // The parsed UUID is discarded; the call only rejects a malformed task id with
        // IllegalArgumentException.
        UUID.fromString(task.taskId)
        require(task.organizationId == token.claims.organizationId) { "task organization mismatch" }
        require(task.syncSpaceId == token.claims.syncSpaceId) { "task SyncSpace mismatch" }
        require(task.principalId == token.claims.principalId) { "task principal mismatch" }
        // The authority must be both the device the token names and this device, so only the
        // device that holds the identity signs.
        require(task.authorityDeviceId == token.claims.deviceId && task.authorityDeviceId == localDeviceId) {
            "task authority device mismatch"
        }
        // The scope version is only checked to be positive, while the membership and device
        // authorization versions below must equal the token's claims.
        require(task.epoch > 0 && task.expectedScopeVersion > 0) { "task scope fields must be positive" }
        require(task.expectedMembershipVersion == token.claims.membershipVersion) { "task membership version mismatch" }
        require(task.expectedDeviceAuthorizationVersion == token.claims.deviceAuthorizationVersion) {
            "task device authorization version mismatch"
        }
        // Between 1 and 256 targets are accepted.
        require(task.targets.isNotEmpty() && task.targets.size <= MAX_TARGETS) { "task target count is invalid" }
        // Duplicates show as a smaller set: three targets, two sharing an id, give a set of 2
        // against a list of 3 and fail.
        require(task.targets.mapTo(HashSet()) { it.deviceId }.size == task.targets.size) { "task contains duplicate targets" }
        task.targets.forEach { target ->
            UUID.fromString(target.deviceId.value)
            require(target.x25519PublicKey.size == X25519_PUBLIC_KEY_BYTES) { "task target key has invalid size" }
        }
        // Duplicates are already excluded, so a null here means the authority device is absent
        // from the targets; it must also carry this device's public key.
        val authorityTarget = task.targets.singleOrNull { it.deviceId == localDeviceId }
        requireNotNull(authorityTarget) { "task omits the eligible authority device" }
        require(authorityTarget.x25519PublicKey.contentEquals(localX25519PublicKey)) {
            "task authority public key mismatch"
        }
    }

    /**
     * Owns the key bytes that provisionOnce zeroes once delivery ends.
     */
    private data class KeyCandidate(
        val bytes: ByteArray,
        val source: KeySource,
        val installAfterCommit: Boolean,
    )

    /**
     * The source decides whether a retryable commit error may be reconciled against the server's
     * current wrap.
     */
    private enum class KeySource {
        LOCAL,
        FRESH_GENERATED,
        CURRENT_WRAP,
    }

    /**
     * In memberDeviceTargets a null authorizationState or globalState counts as allowed or active,
     * while a null x25519PublicKey excludes the device; the self and excluded ids are dropped even
     * when null is passed for either.
     */
    companion object {
        const val RAW_KEY_BYTES = 32
        private const val X25519_PUBLIC_KEY_BYTES = 32
        private const val MAX_WRAPPED_KEY_BYTES = 16 * 1024
        private const val MAX_TARGETS = 256

        /** Selects the active, allowed devices of [principal] that can receive a member-private key wrap. */
        fun memberDeviceTargets(
            devices: List<DeviceListEntryDto>,
            principal: PrincipalId,
            selfDeviceId: String?,
            excludeDeviceId: String? = null,
        ): List<DeviceListEntryDto> =
            devices.filter { device ->
                device.state == "ACTIVE" &&
                    device.deviceId != selfDeviceId &&
                    device.deviceId != excludeDeviceId &&
                    device.x25519PublicKey != null &&
                    device.ownerPrincipalId == principal.value &&
                    (device.authorizationState == null || device.authorizationState == "ALLOWED") &&
                    (device.globalState == null || device.globalState == "ACTIVE")
            }
    }
}
