/*
 * Runs the owner/admin mutations on screened Brains: creating one, changing a member's role, and
 * rotating its recovery key. Each flow pairs locally generated key material and device-signed
 * transcripts with calls to the control endpoint, then pushes keys through the screen-authority
 * and Brain key delivery collaborators. Creation progress lives in ScreenedBrainCreationJournal
 * and rotation progress in ScreenRecoveryRotationJournal, so resume and resumeRecoveryRotation can
 * re-enter from whatever was persisted. The two prepare methods only build material in memory, and
 * their results must be fed to the matching AfterPackageExport call. The mutating entry points
 * invoke the mutationAllowed hook before they touch a journal or the endpoint.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPublicRecipient
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ScreenDirectoryEntryTranscript
import com.dordatro.desktop.core.crypto.ScreenRecoveryGenerated
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.ScreenRecoveryRotateTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainMutation
import com.dordatro.desktop.core.domain.team.TeamBrainRole

import java.security.MessageDigest
import java.time.Clock
import java.util.UUID

/**
 * Owner/admin orchestration for SCREENED Brains, driven by durable journals so
 * every flow can be resumed.
 *
 * Lifecycles:
 * - Creation: prepare → operator export acknowledgement → create → all key
 *   deliveries → directory entry → recovery package ACK → complete.
 * - Role change: provider role change → redeliver recovery, directory and Brain keys.
 * - Recovery rotation: candidate prepare/export acknowledgement → key store →
 *   provider rotate → activate → redeliver keys → provider ACK → delete retired
 *   key → complete.
 */
public class ScreenedBrainAdministration(
    private val sessions: TeamControlSession,
    private val endpoint: TeamBrainEndpoint,
    private val journal: ScreenedBrainCreationJournal,
    private val screenDelivery: ScreenAuthorityKeyDelivery,
    private val brainDelivery: TeamBrainKeyDelivery,
    private val crypto: TeamBrainCrypto,
    private val recoveryCodec: ScreenRecoveryPackageCodec,
    private val recoveryStore: ScreenRecoveryKeyStore,
    private val recoveryRotations: ScreenRecoveryRotationJournal,
    private val identityStore: DeviceIdentityStore,
    private val clock: Clock,
    /**
     * Invoked before each mutating operation begins. An implementation throws to
     * refuse further mutations.
     */
    private val mutationAllowed: () -> Unit = {},
) {
    // Builds every piece of creation material in memory without persisting anything or calling the
    // endpoint: a version-1 recovery package, a Brain key, a directory key, and a directory entry
    // signed by the current device at epoch 1, version 1. The result is only persisted later, by
    // createAfterPackageExport.
    public fun prepare(
        binding: TeamSessionBinding,
        plaintextName: String,
    ): ScreenedBrainCreationJournal.Prepared {
        // Only one pending creation per binding; a leftover record throws IllegalStateException
        // here until it is resumed or completed.
        check(journal.load(binding) == null) { "a screened Brain creation is already pending" }
        // Stored with the prepared record, so every resume sends the same requestId to
        // createScreened.
        val requestId = UUID.randomUUID().toString()
        val brainId = BrainId.random()
        val recovery = recoveryCodec.generate(
            organizationId = binding.organizationId,
            syncSpaceId = binding.syncSpaceId,
            brainId = brainId,
            keyVersion = INITIAL_RECOVERY_VERSION,
            createdAtMillis = clock.millis(),
        )
        val brainKey = crypto.generateBrainKey()
        val directoryKey = crypto.generateScreenDirectoryKey()
        val encrypted = crypto.encryptScreenDirectoryName(
            key = directoryKey,
            organizationId = binding.organizationId,
            brainId = brainId,
            directoryEpoch = INITIAL_DIRECTORY_EPOCH,
            entryVersion = INITIAL_ENTRY_VERSION,
            name = plaintextName,
        )
        // Throws IllegalArgumentException when no device identity exists; this device id becomes
        // the entry's publisher and so enters the signed transcript.
        val creator = requireNotNull(identityStore.current()).deviceId
        // The entry is first built with an empty signature, and this unsigned form is what
        // signedBytes receives.
        val unsigned = EncryptedScreenDirectoryEntry(
            brainId = brainId,
            directoryEpoch = INITIAL_DIRECTORY_EPOCH,
            entryVersion = INITIAL_ENTRY_VERSION,
            ciphertext = encrypted.ciphertext,
            ciphertextSha256 = encrypted.ciphertextSha256,
            ciphertextSize = encrypted.ciphertext.size.toLong(),
            publisherDeviceId = creator,
            signature = ByteArray(0),
        )
        // Sign the entry transcript with the device identity; the transcript buffer
        // is wiped afterwards.
        val transcript = ScreenDirectoryEntryTranscript.signedBytes(binding, unsigned)
        // The finally block wipes the transcript even when signing throws.
        val signature = try {
            identityStore.sign(transcript)
        } finally {
            transcript.fill(0)
        }
        // The entry keeps its own copy of the signature before the signer's buffer is wiped.
        return ScreenedBrainCreationJournal.Prepared(
            binding = binding,
            requestId = requestId,
            brainId = brainId,
            recovery = recovery,
            brainKey = brainKey,
            directoryKey = directoryKey,
            entry = unsigned.copy(signature = signature.copyOf()),
        ).also { signature.fill(0) }
    }

    /**
     * Creation is refused until the prepared recovery package has been acknowledged
     * as exported to the operator.
     */
    public suspend fun createAfterPackageExport(
        prepared: ScreenedBrainCreationJournal.Prepared,
        packageExportAcknowledged: Boolean,
    ): BrainId {
        // Checked before the hook runs, so a missing acknowledgement fails with
        // IllegalArgumentException and persists nothing.
        require(packageExportAcknowledged) { "screen recovery package must be exported before creation" }
        mutationAllowed()
        // Once this returns, a crash at any later point leaves a record that resume(binding) can
        // pick up.
        journal.persist(prepared)
        return resume(prepared.binding)
    }

    /** Resumes the screened Brain creation recorded in the journal. */
    public suspend fun resume(binding: TeamSessionBinding): BrainId {
        mutationAllowed()
        // Throws IllegalArgumentException when nothing was persisted for this binding.
        val pending = requireNotNull(journal.load(binding)) { "no screened Brain creation is pending" }
        // The same token is used for createScreened and for publishing the directory entry.
        val token = sessions.controlToken(binding)
        val created = endpoint.createScreened(
            controlToken = token,
            requestId = pending.requestId,
            brainId = pending.brainId,
            commitment = pending.recovery,
        )
        // Any mismatch in the provider's answer throws before keys are delivered, leaving the
        // journal record pending.
        require(created.brainId == pending.brainId && created.mode == TeamBrainMode.SCREENED)
        require(created.screenRecoveryKeyVersion == pending.recovery.keyVersion)
        // Key ids are compared with MessageDigest.isEqual, a byte-for-byte comparison whose timing
        // does not depend on where the arrays differ.
        require(MessageDigest.isEqual(created.screenRecoveryKeyId, pending.recovery.keyId))
        require(created.lifecycleState == "PENDING_KEY_DELIVERY")

        // All keys are delivered before the directory entry is published and the
        // recovery package is acknowledged.
        screenDelivery.deliverRecovery(binding, pending.brainId)
        screenDelivery.deliverDirectory(binding, pending.brainId)
        brainDelivery.deliverPending(binding, pending.brainId)
        endpoint.putScreenDirectoryEntry(token, pending.entry)
        // Acknowledges with the package hash stored in the journal record.
        screenDelivery.acknowledgeRecoveryPackage(binding, pending.brainId, pending.packageSha256)
        // Reached only after every step above succeeded. If any step throws, the record stays and
        // the next resume repeats the whole sequence from createScreened with the same requestId.
        journal.complete(binding, pending.brainId)
        return pending.brainId
    }

    /** Changes a member's role on a screened Brain and then redelivers its keys. */
    public suspend fun changeRole(
        binding: TeamSessionBinding,
        brainId: BrainId,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String? = null,
    ): TeamBrainMutation {
        // No journal records a role change. If a delivery below throws after the provider accepted
        // the change, the role is already changed and the caller must retry the redelivery.
        mutationAllowed()
        val token = sessions.controlToken(binding)
        val result = endpoint.changeScreenedRole(
            controlToken = token,
            brainId = brainId,
            targetMemberId = targetMemberId,
            role = role,
            expectedAccessVersion = expectedAccessVersion,
            replacementMemberId = replacementMemberId,
        )
        // The order matches creation: recovery, directory, then Brain keys.
        screenDelivery.deliverRecovery(binding, brainId)
        screenDelivery.deliverDirectory(binding, brainId)
        brainDelivery.deliverPending(binding, brainId)
        return result
    }

    // Produces the candidate recovery package one version ahead and persists nothing. For example,
    // currentKeyVersion 3 yields a candidate with keyVersion 4.
    public fun prepareRecoveryRotation(
        binding: TeamSessionBinding,
        brainId: BrainId,
        currentKeyVersion: Long,
    ): ScreenRecoveryGenerated {
        // Zero or negative versions are rejected with IllegalArgumentException.
        require(currentKeyVersion > 0L)
        return recoveryCodec.generate(
            organizationId = binding.organizationId,
            syncSpaceId = binding.syncSpaceId,
            brainId = brainId,
            keyVersion = currentKeyVersion + 1L,
            createdAtMillis = clock.millis(),
        )
    }

    /**
     * Rotation begins only after the candidate recovery package from
     * [prepareRecoveryRotation] has been acknowledged as exported.
     */
    public suspend fun rotateRecoveryAfterPackageExport(
        binding: TeamSessionBinding,
        brainId: BrainId,
        oldKeyVersion: Long,
        expectedRecoveryStateVersion: Long,
        generated: ScreenRecoveryGenerated,
        packageExportAcknowledged: Boolean,
    ) {
        mutationAllowed()
        // Unlike createAfterPackageExport, the hook runs before this acknowledgement check.
        require(packageExportAcknowledged)
        // The candidate must belong to this Brain and be exactly one version ahead. For example,
        // oldKeyVersion 4 accepts only a candidate at version 5.
        require(
            generated.publicInfo.brainId == brainId &&
                generated.publicInfo.keyVersion == oldKeyVersion + 1L,
        )
        // Records the pending rotation; from here on only resumeRecoveryRotation drives it.
        recoveryRotations.begin(
            binding, brainId, oldKeyVersion, expectedRecoveryStateVersion, generated,
        )
        resumeRecoveryRotation(binding, brainId)
    }

    // Signs a transcript binding the requestId, the binding, the from/to key versions, the
    // expected recovery state version, the new public key and key id, and this device's id. It
    // runs on every KEY_STORED pass, so a retry re-signs with the same requestId.
    private fun signRotation(
        binding: TeamSessionBinding,
        brainId: BrainId,
        pending: ScreenRecoveryRotationJournal.Pending,
    ): ByteArray {
        val signer = requireNotNull(identityStore.current()).deviceId
        val transcript = ScreenRecoveryRotateTranscript.bytes(
            requestId = pending.requestId,
            binding = binding,
            brainId = brainId.value,
            fromKeyVersion = pending.oldKeyVersion,
            expectedRecoveryStateVersion = pending.expectedRecoveryStateVersion,
            toKeyVersion = pending.newKeyVersion,
            toPublicKey = pending.publicInfo.publicKey,
            toKeyId = pending.publicInfo.keyId,
            authorityDeviceId = signer.value,
        )
        return try {
            identityStore.sign(transcript)
        } finally {
            // Wipes the transcript even when signing throws.
            transcript.fill(0)
        }
    }

    // A stage machine in which each block reads the stage left by the block before it. A fresh
    // rotation falls through PREPARED, KEY_STORED, ROTATED, ACTIVATED, DELIVERED, ACKING and ACKED
    // in one call, while a resume starts at the persisted stage. Each advance call is given both
    // the expected current stage and the next one.
    public suspend fun resumeRecoveryRotation(binding: TeamSessionBinding, brainId: BrainId) {
        mutationAllowed()
        // Throws IllegalArgumentException when no rotation is pending for this Brain.
        val loaded = requireNotNull(recoveryRotations.load(binding, brainId))
        var pending = loaded
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.PREPARED) {
            // The returned record, not the loaded one, is what the following stage check reads.
            pending = recoveryRotations.ensureKeyStored(binding, pending)
        }
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.KEY_STORED) {
            val token = sessions.controlToken(binding)
            val rotated = endpoint.rotateScreenRecovery(
                controlToken = token,
                brainId = brainId,
                requestId = pending.requestId,
                oldKeyVersion = pending.oldKeyVersion,
                expectedRecoveryStateVersion = pending.expectedRecoveryStateVersion,
                newRecoveryPublicKey = ScreenRecoveryPublicRecipient(
                    publicKey = pending.publicInfo.publicKey,
                    keyVersion = pending.newKeyVersion,
                    keyId = pending.publicInfo.keyId,
                ),
                signature = signRotation(binding, brainId, pending),
            )
            // The response must echo this request, the new version and key id, and a
            // pending-delivery state, or the stage is not advanced.
            require(rotated.requestId == pending.requestId && rotated.brainId == brainId)
            require(rotated.recoveryKeyVersion == pending.newKeyVersion)
            require(MessageDigest.isEqual(rotated.recoveryKeyId, pending.publicInfo.keyId))
            require(rotated.recoveryState == "PENDING_KEY_DELIVERY")
            // The provider must have moved the recovery state forward. For example, an expected
            // version of 7 needs a returned version of at least 8.
            require(rotated.recoveryStateVersion > pending.expectedRecoveryStateVersion)
            pending = recoveryRotations.advance(
                binding,
                pending,
                ScreenRecoveryRotationJournal.Stage.KEY_STORED,
                ScreenRecoveryRotationJournal.Stage.ROTATED,
            )
        }
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.ROTATED) {
            // Make the new recovery key the active one.
            recoveryStore.activate(pending.publicInfo)
            pending = recoveryRotations.advance(
                binding,
                pending,
                ScreenRecoveryRotationJournal.Stage.ROTATED,
                ScreenRecoveryRotationJournal.Stage.ACTIVATED,
            )
        }
        // Unlike creation and changeRole, this pass does not redeliver the directory key.
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.ACTIVATED) {
            // Redeliver the recovery and Brain keys; an interrupted pass repeats here.
            screenDelivery.deliverRecovery(binding, brainId)
            brainDelivery.deliverPending(binding, brainId)
            pending = recoveryRotations.advance(
                binding,
                pending,
                ScreenRecoveryRotationJournal.Stage.ACTIVATED,
                ScreenRecoveryRotationJournal.Stage.DELIVERED,
            )
        }
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.DELIVERED) {
            // Record the ACK stage before calling the provider, so a resume repeats
            // the same acknowledgement.
            pending = recoveryRotations.advance(
                binding,
                pending,
                ScreenRecoveryRotationJournal.Stage.DELIVERED,
                ScreenRecoveryRotationJournal.Stage.ACKING,
            )
        }
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.ACKING) {
            // Uses the package hash stored in the rotation record.
            screenDelivery.acknowledgeRecoveryPackage(binding, brainId, pending.packageSha256)
            pending = recoveryRotations.advance(
                binding,
                pending,
                ScreenRecoveryRotationJournal.Stage.ACKING,
                ScreenRecoveryRotationJournal.Stage.ACKED,
            )
        }
        // If deleteVersion throws, the stage stays ACKED and the next resume retries the deletion.
        if (pending.stage == ScreenRecoveryRotationJournal.Stage.ACKED) {
            // The retired key version is deleted only after the provider ACK.
            recoveryStore.deleteVersion(
                binding.organizationId,
                brainId,
                pending.oldKeyVersion,
            )
            // Runs only after the old version was deleted.
            recoveryRotations.complete(binding, pending)
        }
    }

    // Starting values for a newly created Brain only; rotation versions are derived from the
    // caller's current version instead.
    private companion object {
        const val INITIAL_RECOVERY_VERSION = 1L
        const val INITIAL_DIRECTORY_EPOCH = 1L
        const val INITIAL_ENTRY_VERSION = 1L
    }
}
