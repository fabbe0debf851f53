/*
 * Acts as the authority device for a brain's screen keys: each public method fetches a control
 * token and a pending task, checks that the task names this device, organization, sync space and
 * principal, then signs a transcript and commits the result. Directory delivery takes one of three
 * paths: it finishes a journaled rotation when no task remains, rotates to the next epoch by
 * re-encrypting the previous entry, or delivers an initial key. Recovery delivery wraps the
 * recovery private key for each target, and package acknowledgement signs a digest. Transcript and
 * signature buffers are zeroed once they are used.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyCommit
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyWrap
import com.dordatro.desktop.core.auth.team.ScreenRecoveryCapabilityWrap
import com.dordatro.desktop.core.auth.team.ScreenRecoveryDeliveryCommit
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPackageAckCommit
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ScreenDirectoryEntryTranscript
import com.dordatro.desktop.core.crypto.ScreenDirectoryKeyDeliveryTranscript
import com.dordatro.desktop.core.crypto.ScreenRecoveryDeliveryTranscript
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenRecoveryPackageAckTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import java.security.MessageDigest

/** Delivers screen authority keys for tasks addressed to this device after verifying them. */
class ScreenAuthorityKeyDelivery(
    private val sessions: TeamControlSession,
    private val endpoint: TeamBrainEndpoint,
    private val keyStore: TeamBrainKeyStore,
    private val recoveryStore: ScreenRecoveryKeyStore,
    private val crypto: TeamBrainCrypto,
    private val identityStore: DeviceIdentityStore,
    private val directoryRotations: ScreenDirectoryRotationJournal? = null,
) {
    suspend fun deliverDirectory(binding: TeamSessionBinding, brainId: BrainId) {
        val token = sessions.controlToken(binding)
        // The journal is read before the task is fetched; pending is null when no journal was
        // supplied or nothing is journaled.
        val pending = directoryRotations
            ?.pending(binding.organizationId.value, binding.syncSpaceId.value, brainId)
        val task = endpoint.pendingScreenDirectoryKeyTask(token, brainId)
        // No task but a journaled rotation means the server may have accepted the commit before
        // the local install and completion ran.
        if (task == null) {
            if (pending == null) return
            val exact = endpoint.screenDirectoryEntry(token, brainId)
            // Installs only if the server's entry matches the journaled one field by field;
            // otherwise it throws and leaves the journal untouched.
            require(exact.entriesEqual(pending.entry)) {
                "screen directory rotation outcome is unresolved"
            }
            keyStore.installScreenDirectoryKey(
                binding.organizationId,
                brainId,
                pending.epoch,
                pending.key,
            )
            // A non-null pending implies the journal exists, so this cannot fail here.
            requireNotNull(directoryRotations)
                .complete(
                    binding.organizationId.value,
                    binding.syncSpaceId.value,
                    brainId,
                    pending.epoch,
                )
            return
        }
        val identity = requireNotNull(identityStore.current())
        require(task.brainId == brainId && task.authorityDeviceId == identity.deviceId)
        require(task.organizationId == binding.organizationId.value && task.syncSpaceId == binding.syncSpaceId.value)
        require(task.authorityPrincipalId == binding.principalId)
        // Rejects duplicate target devices: targets [A, B, A] give 2 distinct ids against a size
        // of 3.
        require(task.targets.map { it.deviceId }.distinct().size == task.targets.size)
        // The lambda only proves that the exact recovery key version and id are held locally; a
        // null result counts as unavailable.
        val authorized = recoveryStore.usePrivateKey(
            binding.organizationId,
            brainId,
            task.recoveryKeyVersion,
            task.recoveryKeyId,
        ) { true } ?: false
        require(authorized) { "exact screen recovery capability is unavailable" }
        if (task.previousEntry != null) {
            val journal = requireNotNull(directoryRotations) {
                "screen directory rotation journal is unavailable"
            }
            // A journaled rotation is reused after requireExact checks it against the task, so a
            // retry resends the same key and signed commit. Otherwise a new rotation is prepared
            // and persisted before anything is sent.
            val prepared = pending?.also { journal.requireExact(it, task) }
                ?: prepareDirectoryRotation(binding, token, task)
            // The commit comes first, then the install, then completion, so the journal entry is
            // cleared only once the new key is stored locally.
            endpoint.commitScreenDirectoryKey(token, prepared.commit(task))
            keyStore.installScreenDirectoryKey(
                binding.organizationId,
                brainId,
                task.epoch,
                prepared.key,
            )
            journal.complete(
                binding.organizationId.value,
                binding.syncSpaceId.value,
                brainId,
                task.epoch,
            )
            return
        }
        // An initial delivery must not coexist with a journaled rotation.
        require(pending == null) {
            "screen directory rotation journal conflicts with initial delivery"
        }
        // An existing local key is re-wrapped only when its epoch equals the task's, so a retried
        // initial delivery keeps the same key.
        val key = when (val existing = keyStore.screenDirectoryKey(binding.organizationId, brainId)) {
            null -> crypto.generateScreenDirectoryKey()
            else -> {
                check(existing.epoch == task.epoch) {
                    "screen directory initial task epoch is stale"
                }
                existing.key
            }
        }
        val wraps = task.targets.map { target ->
            ScreenDirectoryKeyWrap(
                target.deviceId,
                crypto.wrapScreenDirectoryKey(
                    key, binding.organizationId, brainId, task.epoch,
                    target.deviceId, target.x25519PublicKey,
                ),
            )
        }
        // The commit is built with an empty signature first, so the transcript is computed over
        // everything except the signature.
        val unsigned = ScreenDirectoryKeyCommit(task, wraps, ByteArray(0))
        val transcript = ScreenDirectoryKeyDeliveryTranscript.commit(unsigned)
        // The transcript is zeroed even if signing throws.
        val signature = try { identityStore.sign(transcript) } finally { transcript.fill(0) }
        try {
            endpoint.commitScreenDirectoryKey(token, ScreenDirectoryKeyCommit(task, wraps, signature))
            // The key is installed only after the server accepts the commit; if the commit fails
            // and no key existed, a retry generates a fresh one.
            keyStore.installScreenDirectoryKey(binding.organizationId, brainId, task.epoch, key)
        } finally {
            signature.fill(0)
        }
    }

    /**
     * Builds and journals a signed rotation from the previous entry's epoch to task.epoch, but
     * does not send it; the caller commits it.
     */
    private suspend fun prepareDirectoryRotation(
        binding: TeamSessionBinding,
        token: TeamControlToken,
        task: ScreenDirectoryKeyTask,
    ): ScreenDirectoryRotationJournal.Pending {
        val previous = requireNotNull(task.previousEntry)
        // The epoch must advance by exactly one, e.g. previous 4 to task 5.
        require(previous.brainId == task.brainId && previous.directoryEpoch + 1L == task.epoch)
        // The declared size must match the real ciphertext length, and 64 bytes is the Ed25519
        // signature length.
        require(
            previous.ciphertextSize == previous.ciphertext.size.toLong() &&
                previous.signature.size == 64,
        )
        // The stored SHA-256 is compared with a freshly computed digest in constant time.
        require(
            MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(previous.ciphertext),
                previous.ciphertextSha256,
            ),
        )
        // Exactly one historical peer must match the previous publisher; zero or several matches
        // raise an error.
        val peer = endpoint.historicalPeers(token, task.brainId).peers
            .singleOrNull { it.deviceId == previous.publisherDeviceId }
            ?: error("historical screen directory publisher is unavailable")
        val previousTranscript =
            ScreenDirectoryEntryTranscript.signedBytes(binding, previous)
        val observedPreviousSignature = try {
            Ed25519.verify(
                peer.ed25519PublicKey,
                previousTranscript,
                previous.signature,
            )
        } finally {
            previousTranscript.fill(0)
            // Both buffers are overwritten whether or not verification throws.
            peer.ed25519PublicKey.fill(0)
        }
        require(observedPreviousSignature) {
            "previous screen directory signature is invalid"
        }
        // The local key must exist and be at the previous entry's epoch; a missing key or an epoch
        // mismatch throws IllegalArgumentException.
        val currentKey = requireNotNull(
            keyStore.screenDirectoryKey(binding.organizationId, task.brainId),
        ).takeIf { it.epoch == previous.directoryEpoch }
            ?: throw IllegalArgumentException("Failed requirement.")
        // The plaintext name is recovered with the old key and the previous entry's epoch and
        // version.
        val name = crypto.decryptScreenDirectoryName(
            currentKey.key,
            binding.organizationId,
            task.brainId,
            previous.directoryEpoch,
            previous.entryVersion,
            previous.ciphertext,
        )
        val nextKey = crypto.generateScreenDirectoryKey()
        // The name is re-encrypted under the new key and epoch with the version raised by one,
        // e.g. entry version 7 becomes 8.
        val nextCiphertext = crypto.encryptScreenDirectoryName(
            nextKey,
            binding.organizationId,
            task.brainId,
            task.epoch,
            previous.entryVersion + 1L,
            name,
        )
        val authority = requireNotNull(identityStore.current())
        // The publisher becomes this device, and the empty signature lets the entry transcript be
        // computed before signing.
        val draft = EncryptedScreenDirectoryEntry(
            brainId = task.brainId,
            directoryEpoch = task.epoch,
            entryVersion = previous.entryVersion + 1L,
            ciphertext = nextCiphertext.ciphertext,
            ciphertextSha256 = nextCiphertext.ciphertextSha256,
            ciphertextSize = nextCiphertext.ciphertext.size.toLong(),
            publisherDeviceId = authority.deviceId,
            signature = ByteArray(0),
        )
        val entryTranscript = ScreenDirectoryEntryTranscript.signedBytes(binding, draft)
        val entrySignature = try {
            identityStore.sign(entryTranscript)
        } finally {
            entryTranscript.fill(0)
        }
        // The copy gives the entry its own signature bytes before the original buffer is zeroed.
        val entry = draft.copy(signature = entrySignature.copyOf())
        entrySignature.fill(0)
        val wraps = task.targets.map { target ->
            ScreenDirectoryKeyWrap(
                target.deviceId,
                crypto.wrapScreenDirectoryKey(
                    nextKey,
                    binding.organizationId,
                    task.brainId,
                    task.epoch,
                    target.deviceId,
                    target.x25519PublicKey,
                ),
            )
        }
        // Unlike an initial delivery, the rotation commit carries the new directory entry as well
        // as the wraps.
        val unsignedCommit = ScreenDirectoryKeyCommit(task, wraps, ByteArray(0), entry)
        val commitTranscript = ScreenDirectoryKeyDeliveryTranscript.commit(unsignedCommit)
        val commitSignature = try {
            identityStore.sign(commitTranscript)
        } finally {
            commitTranscript.fill(0)
        }
        val commit = unsignedCommit.copy(signature = commitSignature.copyOf())
        commitSignature.fill(0)
        // Persisting before returning lets a crash after the server commit be resolved through the
        // no-task path of deliverDirectory.
        return requireNotNull(directoryRotations).persist(task, commit, nextKey)
    }

    /**
     * Compares every field, with byte arrays checked by content in constant time rather than by
     * reference.
     */
    private fun EncryptedScreenDirectoryEntry.entriesEqual(
        other: EncryptedScreenDirectoryEntry,
    ): Boolean = brainId == other.brainId &&
        directoryEpoch == other.directoryEpoch &&
        entryVersion == other.entryVersion &&
        ciphertextSize == other.ciphertextSize &&
        publisherDeviceId == other.publisherDeviceId &&
        MessageDigest.isEqual(ciphertext, other.ciphertext) &&
        MessageDigest.isEqual(ciphertextSha256, other.ciphertextSha256) &&
        MessageDigest.isEqual(signature, other.signature)

    /**
     * Returns silently when no recovery task is pending; otherwise it runs the same addressing
     * checks as directory delivery.
     */
    suspend fun deliverRecovery(
        binding: TeamSessionBinding,
        brainId: BrainId,
    ) {
        val token = sessions.controlToken(binding)
        val task = endpoint.pendingScreenRecoveryTask(token, brainId) ?: return
        val identity = requireNotNull(identityStore.current())
        require(task.brainId == brainId && task.authorityDeviceId == identity.deviceId)
        require(task.organizationId == binding.organizationId.value && task.syncSpaceId == binding.syncSpaceId.value)
        require(task.authorityPrincipalId == binding.principalId)
        require(task.targets.map { it.deviceId }.distinct().size == task.targets.size)
        // The private key is used only inside the lambda. Each target's wrap is bound by a context
        // built from organization, brain, key version, key id and target device, and a null result
        // means the exact key is not held.
        val wraps = recoveryStore.usePrivateKey(
            binding.organizationId,
            brainId,
            task.recoveryKeyVersion,
            task.recoveryKeyId,
        ) { privateKey ->
            task.targets.map { target ->
                ScreenRecoveryCapabilityWrap(
                    target.deviceId,
                    HpkeDeviceKeyWrap.wrap(
                        target.x25519PublicKey,
                        privateKey,
                        crypto.screenRecoveryCapabilityWrapContext(
                            binding.organizationId.value, brainId.value, task.recoveryKeyVersion,
                            task.recoveryKeyId, target.deviceId.value,
                        ),
                    ),
                )
            }
        } ?: error("exact screen recovery capability is unavailable")
        // As in directory delivery, the transcript is taken over the commit with an empty
        // signature.
        val unsigned = ScreenRecoveryDeliveryCommit(task, wraps, ByteArray(0))
        val transcript = ScreenRecoveryDeliveryTranscript.commit(unsigned)
        val signature = try { identityStore.sign(transcript) } finally { transcript.fill(0) }
        try {
            endpoint.commitScreenRecovery(
                token,
                ScreenRecoveryDeliveryCommit(task, wraps, signature),
            )
        } finally {
            // The signature is zeroed whether or not the commit throws.
            signature.fill(0)
        }
    }

    /**
     * Signs an acknowledgement of a recovery package digest for a pending acknowledgement task;
     * this path has no target list to check.
     */
    suspend fun acknowledgeRecoveryPackage(
        binding: TeamSessionBinding,
        brainId: BrainId,
        packageSha256: ByteArray,
    ) {
        // 32 bytes is the SHA-256 digest length.
        require(packageSha256.size == 32)
        val token = sessions.controlToken(binding)
        val task = endpoint.pendingScreenRecoveryPackageAckTask(token, brainId) ?: return
        val identity = requireNotNull(identityStore.current())
        require(task.brainId == brainId && task.authorityDeviceId == identity.deviceId)
        require(task.organizationId == binding.organizationId.value && task.syncSpaceId == binding.syncSpaceId.value)
        require(task.authorityPrincipalId == binding.principalId)
        // A copy keeps the caller's array out of the commit.
        val digest = packageSha256.copyOf()
        val unsigned = ScreenRecoveryPackageAckCommit(
            task, digest, identity.deviceId, ByteArray(0),
        )
        // Unlike the other transcripts, this one also takes the session binding.
        val transcript = ScreenRecoveryPackageAckTranscript.commit(binding, unsigned)
        val signature = try { identityStore.sign(transcript) } finally { transcript.fill(0) }
        try {
            // The signed commit is a copy of the unsigned one with the signature filled in, and
            // the signature is zeroed afterward.
            endpoint.commitScreenRecoveryPackageAck(
                token,
                unsigned.copy(signature = signature),
            )
        } finally {
            signature.fill(0)
        }
    }
}
