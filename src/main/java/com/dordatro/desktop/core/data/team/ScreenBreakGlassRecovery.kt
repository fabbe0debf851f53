/*
 * Moves a screened brain's content key from a recovery key to one target device through a shared
 * endpoint, then gives that device a read-only grant. The authority device calls fulfill: it
 * checks the fetched task against its binding and identity, unwraps the content key with the
 * recovery private key, re-wraps it to the target's public key, and signs and commits the
 * delivery. The target device then calls unwrapForOwner, acquireReadOnlyGrant and complete in that
 * order, passing along the returned capability. Every call fetches a control token from the
 * session. Both wrap and unwrap use contentKeyContext, which ties the wrap to one operation,
 * brain, epoch and target device.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassContentKeyWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryCommit
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassReasonCode
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRecoveryGrant
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRequestResult
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.CanonicalTranscriptWriter
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ScreenBreakGlassCapabilityTranscript
import com.dordatro.desktop.core.crypto.ScreenBreakGlassDeliveryTranscript
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import java.security.MessageDigest
import java.time.Clock
import java.util.UUID

/**
 * Break-glass recovery: request, re-wrap of the content key to the target device by the authority,
 * target-device unwrap, signed acquisition of a read-only grant and completion.
 */
class ScreenBreakGlassRecovery internal constructor(
    private val sessions: TeamControlSession,
    private val endpoint: ScreenBreakGlassEndpoint,
    private val recoveryStore: ScreenRecoveryKeyStore,
    private val identityStore: DeviceIdentityStore,
    private val crypto: TeamBrainCrypto,
    private val clock: Clock,
) {
    /**
     * Each call sends a newly generated random UUID string, so a retried request carries a
     * different value from the first attempt.
     */
    suspend fun request(
        binding: TeamSessionBinding,
        brainId: BrainId,
        reason: ScreenBreakGlassReasonCode,
        expectedBrainAuthorizationVersion: Long,
    ): ScreenBreakGlassRequestResult {
        val token = sessions.controlToken(binding)
        return endpoint.request(
            token,
            brainId,
            UUID.randomUUID().toString(),
            reason,
            expectedBrainAuthorizationVersion,
        )
    }

    /**
     * Runs on the authority device. Every require below throws IllegalArgumentException before the
     * recovery private key is used, so a task that doesn't match aborts with no key material
     * touched.
     */
    suspend fun fulfill(binding: TeamSessionBinding, brainId: BrainId, operationId: String) {
        val token = sessions.controlToken(binding)
        val task = requireNotNull(endpoint.task(token, brainId, operationId))
        val identity = requireNotNull(identityStore.current())
        require(task.brainId == brainId && task.operationId == operationId)
        // The task's epoch must equal its content epoch, so only a task on the current content
        // epoch is re-wrapped.
        require(task.epoch == task.contentEpoch)
        require(task.organizationId == binding.organizationId.value && task.syncSpaceId == binding.syncSpaceId.value)
        require(task.authorityPrincipalId == binding.principalId && task.authorityDeviceId == identity.deviceId)
        // Only wrap algorithm version 1 is accepted. The recovery key version and id stored in the
        // wrap must match those the task names, and the id arrays are compared by content, not by
        // reference.
        require(task.contentRecoveryWrap.wrapAlgorithmVersion == 1)
        require(task.contentRecoveryWrap.recoveryKeyVersion == task.recoveryKeyVersion)
        require(MessageDigest.isEqual(task.contentRecoveryWrap.recoveryKeyId, task.recoveryKeyId))

        // Unwrap the content key with the recovery private key and re-wrap it to the target device.
        val contentKeyWrap = checkNotNull(
            recoveryStore.usePrivateKey(
                binding.organizationId,
                brainId,
                task.recoveryKeyVersion,
                task.recoveryKeyId,
            ) { privateKey ->
                var contentKey = HpkeDeviceKeyWrap.unwrap(
                    privateKey,
                    task.contentRecoveryWrap.wrappedKey,
                    crypto.screenedRecoveryWrapContext(
                        binding.organizationId.value,
                        brainId.value,
                        task.contentEpoch,
                        task.recoveryKeyVersion,
                        task.recoveryKeyId,
                    ),
                )
                // The finally block zeroes the plaintext content key whether wrapping succeeds or
                // throws. If usePrivateKey returns null, the outer checkNotNull throws
                // IllegalStateException with the holder-key message.
                try {
                    HpkeDeviceKeyWrap.wrap(
                        task.target.x25519PublicKey,
                        contentKey,
                        contentKeyContext(
                            task.operationId,
                            brainId,
                            task.contentEpoch,
                            task.target.deviceId,
                        ),
                    )
                } finally {
                    contentKey.fill(0)
                }
            },
        ) { "exact current ScreenRecovery holder key is unavailable" }
        val wrap = ScreenBreakGlassContentKeyWrap(
            task.target.deviceId,
            task.contentEpoch,
            contentKeyWrap,
        )
        // The transcript commits to both the task and the new wrap. It is zeroed right after
        // signing, even if signing fails.
        val transcript = ScreenBreakGlassDeliveryTranscript.commit(task, wrap)
        val signature = try { identityStore.sign(transcript) } finally { transcript.fill(0) }
        try {
            // The signature is zeroed once the commit returns or throws.
            endpoint.commit(token, ScreenBreakGlassDeliveryCommit(task, wrap, signature))
        } finally {
            signature.fill(0)
        }
    }

    /**
     * Runs on the target device and yields the capability that the last two methods need.
     */
    suspend fun unwrapForOwner(
        binding: TeamSessionBinding,
        brainId: BrainId,
        operationId: String,
    ): ScreenBreakGlassRecoveredCapability {
        val token = sessions.controlToken(binding)
        val wrap = requireNotNull(endpoint.wrap(token, brainId, operationId))
        val identity = requireNotNull(identityStore.current())
        // The wrap must be addressed to this device, not just to this brain and operation.
        require(wrap.brainId == brainId && wrap.operationId == operationId && wrap.targetDeviceId == identity.deviceId)
        require(wrap.wrapAlgorithmVersion == 1)
        // The context is rebuilt from the same fields in the same order as in fulfill. Both sides
        // get equal bytes only when operation, brain, epoch and device all match.
        val contentKey = identityStore.unwrapKey(
            wrap.wrappedContentKey,
            contentKeyContext(operationId, brainId, wrap.contentEpoch, identity.deviceId),
        )
        // Any content key that isn't exactly 32 bytes long is rejected.
        require(contentKey.size == 32)
        // The recovery key id is copied into the capability, but the content key array is handed
        // over as it is.
        return ScreenBreakGlassRecoveredCapability(
            operationId,
            brainId,
            wrap.recoveryKeyVersion,
            wrap.recoveryKeyId.copyOf(),
            wrap.contentEpoch,
            contentKey,
        )
    }

    /**
     * Before signing, the server task is checked against the recovered capability on organization,
     * sync space, brain, operation, target device, recovery key version and id, and content epoch.
     */
    suspend fun acquireReadOnlyGrant(
        binding: TeamSessionBinding,
        recovered: ScreenBreakGlassRecoveredCapability,
    ): ScreenBreakGlassRecoveryGrant {
        val identity = requireNotNull(identityStore.current())
        val token = sessions.controlToken(binding)
        val task = requireNotNull(endpoint.capabilityTask(token, recovered.brainId, recovered.operationId))
        require(task.organizationId == binding.organizationId.value && task.syncSpaceId == binding.syncSpaceId.value)
        require(task.brainId == recovered.brainId && task.operationId == recovered.operationId)
        require(task.targetDeviceId == identity.deviceId)
        require(task.recoveryKeyVersion == recovered.recoveryKeyVersion)
        require(MessageDigest.isEqual(task.recoveryKeyId, recovered.recoveryKeyId))
        require(task.contentEpoch == recovered.contentEpoch)
        // The timestamp is read once, so the signed transcript and the request carry the same
        // value.
        val issuedAtUnixMillis = clock.millis()
        val transcript = ScreenBreakGlassCapabilityTranscript.request(task, issuedAtUnixMillis)
        val signature = try { identityStore.sign(transcript) } finally { transcript.fill(0) }
        try {
            // A second control token is fetched for this call instead of reusing the earlier one.
            val grant = requireNotNull(
                endpoint.capability(
                    sessions.controlToken(binding),
                    task,
                    issuedAtUnixMillis,
                    signature,
                ),
            )
            // The returned grant must name the same brain, the same operation and this device
            // before it is returned. The finally block still zeroes the signature.
            require(grant.brainId == recovered.brainId && grant.operationId == recovered.operationId)
            require(grant.deviceId == identity.deviceId)
            return grant
        } finally {
            signature.fill(0)
        }
    }

    /**
     * close runs only after endpoint.complete returns. If that call throws, the capability stays
     * open.
     */
    suspend fun complete(
        binding: TeamSessionBinding,
        recovered: ScreenBreakGlassRecoveredCapability,
    ) {
        val token = sessions.controlToken(binding)
        endpoint.complete(token, recovered.brainId, recovered.operationId)
        recovered.close()
    }

    /**
     * Builds the context from a fixed label, a u32 value of 1, and then operation, brain, epoch
     * and target device. Changing the label, a value or the field order changes the bytes, so
     * wraps made with the old layout no longer unwrap.
     */
    private fun contentKeyContext(
        operationId: String,
        brainId: BrainId,
        contentEpoch: Long,
        targetDeviceId: DeviceId,
    ): ByteArray = CanonicalTranscriptWriter(
        "DORDATRO-SCREEN-BREAK-GLASS-CONTENT-KEY-WRAP-AAD-V1",
    )
        .u32(1)
        .uuid(operationId)
        .uuid(brainId)
        .i64(contentEpoch)
        .uuid(targetDeviceId)
        .toByteArray()
}
