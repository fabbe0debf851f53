/*
 * Moves the organization recovery key between devices through the recovery-authority endpoint.
 * distribute runs on the authority device: it fetches a pending task with a control token, has the
 * manager wrap the key once per target, signs a transcript of task and wraps with this device's
 * identity, then commits. installCurrent runs on a receiving device: it fetches its current wrap
 * and passes it to the manager to unwrap and store.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeviceWrap
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamRecoveryAuthorityEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.RecoveryAuthorityDeliveryTranscript

class TeamRecoveryAuthorityDelivery(
    private val sessions: TeamControlSession,
    private val endpoint: TeamRecoveryAuthorityEndpoint,
    private val manager: TeamRecoveryAuthorityManager,
    private val identities: DeviceIdentityStore,
) {
    /** Returns whether any pending recovery wrap was delivered. */
    suspend fun distribute(binding: TeamSessionBinding): Boolean {
        val token = sessions.controlToken(binding)
        // With no pending task nothing is delivered, so false returns before the device identity
        // is read.
        val task = endpoint.pendingTask(token) ?: return false
        val identity = identities.current() ?: throw IllegalArgumentException("device identity unavailable")
        // A task names the device meant to perform it; any other device fails here before a key is
        // wrapped.
        require(identity.deviceId == task.authorityDeviceId) { "task is bound to another device" }
        // Each wrap is bound to organization, key version, key id and target id; install rebuilds
        // that context, so those values must match there.
        val wraps = task.targets.map { target ->
            RecoveryAuthorityDeviceWrap(
                targetDeviceId = target.deviceId,
                wrappedRecoveryCapability = manager.wrapForApprovedDevice(
                    organizationId = binding.organizationId,
                    recoveryKeyVersion = task.recoveryKeyVersion,
                    recoveryKeyId = task.recoveryKeyId,
                    targetDeviceId = target.deviceId,
                    targetX25519PublicKey = target.x25519PublicKey,
                ),
            )
        }
        // The transcript covers the task and every wrap, so signing can happen only after all
        // wraps exist.
        val signature = identities.sign(RecoveryAuthorityDeliveryTranscript.commit(task, wraps))
        try {
            endpoint.commit(
                controlToken = token,
                task = task,
                wraps = wraps,
                signature = signature,
            )
        } finally {
            // Zeroes the signature whether commit succeeds or throws.
            signature.fill(0)
        }
        return true
    }

    suspend fun installCurrent(binding: TeamSessionBinding) {
        val token = sessions.controlToken(binding)
        val wrap = endpoint.currentWrap(token)
        // Rejects a wrap for another organization before anything is unwrapped.
        require(wrap.organizationId == binding.organizationId.value) { "recovery wrap organization mismatch" }
        val identity = identities.current() ?: throw IllegalArgumentException("device identity unavailable")
        manager.installApprovedDeviceWrap(
            organizationId = binding.organizationId,
            recoveryKeyVersion = wrap.recoveryKeyVersion,
            recoveryKeyId = wrap.recoveryKeyId,
            targetDeviceId = identity.deviceId,
            wrappedCapability = wrap.wrappedRecoveryCapability,
        )
    }
}
