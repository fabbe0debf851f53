/*
 * Keeps one pending screen directory rotation per organization, sync space and brain in the secret
 * store, serialized as JSON with binary fields in unpadded URL-safe Base64. persist records the
 * task's SHA-256 binding digest with the key, wraps, signature and entry, or returns the record
 * already stored. pending reads that record back, requireExact checks a task against it, and
 * complete deletes it once the epoch matches. Store access in pending, persist and complete holds
 * the lock on the secret store.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyCommit
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyWrap
import com.dordatro.desktop.core.crypto.ScreenDirectoryKeyDeliveryTranscript
import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.security.SecretStore

import java.security.MessageDigest
import java.util.Base64

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Durable journal for the local side of a screen directory rotation. The
 * journal stores the key, the per-device wraps, the commit signature and the
 * encrypted-entry envelope, keyed by organization, sync space and brain.
 */
class ScreenDirectoryRotationJournal(private val secretStore: SecretStore) {
    /**
     * View over one decoded record; each property decodes its Base64 field again on every read
     * instead of caching.
     */
    class Pending internal constructor(private val dto: Dto) {
        val epoch: Long get() = dto.epoch
        val key: ScreenDirectoryKey get() {
            val bytes = decode(dto.key)
            // The temporary decoded array is zeroed whether fromBytes returns or throws.
            return try { ScreenDirectoryKey.fromBytes(bytes) } finally { bytes.fill(0) }
        }

        val entry: EncryptedScreenDirectoryEntry get() = dto.entry.toDomain()

        /**
         * Rebuilds a commit from the stored wraps, signature and entry, paired with whatever task
         * the caller passes.
         */
        fun commit(task: ScreenDirectoryKeyTask): ScreenDirectoryKeyCommit =
            ScreenDirectoryKeyCommit(
                task,
                dto.wraps.map { ScreenDirectoryKeyWrap(DeviceId(it.deviceId), decode(it.wrappedKey), it.version) },
                decode(dto.signature),
                entry,
            )

        /**
         * MessageDigest.isEqual compares the stored and given digests without returning at the
         * first differing byte.
         */
        internal fun matches(taskDigest: ByteArray): Boolean = MessageDigest.isEqual(decode(dto.taskDigest), taskDigest)
    }

    /** Reads the stored rotation record without changing or deleting it. */
    fun pending(organizationId: String, syncSpaceId: String, brainId: BrainId): Pending? = synchronized(secretStore) {
        // A missing alias yields null, and a malformed record throws during decoding. A record
        // whose epoch is 1 or lower fails require, matching persist's precondition.
        secretStore.get(alias(organizationId, syncSpaceId, brainId))?.let { Pending(json.decodeFromString(it)) }?.also {
            require(it.epoch > 1)
        }
    }

    /** Persists the rotation; replaying the same task returns the stored record. */
    fun persist(
        task: ScreenDirectoryKeyTask,
        commit: ScreenDirectoryKeyCommit,
        key: ScreenDirectoryKey,
    ): Pending = synchronized(secretStore) {
        // Only rotations that replace a previous entry, carry a new entry and have an epoch above
        // 1 are journaled.
        require(task.previousEntry != null && commit.entry != null && task.epoch > 1)
        val binding = ScreenDirectoryKeyDeliveryTranscript.taskBinding(task)
        // The raw binding is zeroed once hashed, so only its digest is kept.
        val digest = try {
            MessageDigest.getInstance(SHA_256).digest(binding)
        } finally { binding.fill(0) }
        val alias = alias(task.organizationId, task.syncSpaceId, task.brainId)
        // Calling pending here re-enters the same monitor, which Kotlin's synchronized allows for
        // the owning thread.
        val existing = pending(task.organizationId, task.syncSpaceId, task.brainId)
        // On replay the stored record wins and the new commit and key are ignored. A task with a
        // different digest throws instead, and the digest is zeroed on both paths.
        if (existing != null) {
            try {
                require(existing.matches(digest)) { "divergent screen directory rotation replay" }
            } finally { digest.fill(0) }
            return@synchronized existing
        }
        // digest is zeroed only after encode has copied it into the record.
        val dto = Dto(
            task.organizationId, task.syncSpaceId, task.brainId.value, task.epoch,
            encode(digest),
            key.use(Companion::encode),
            commit.wraps.map { WrapDto(it.targetDeviceId.value, encode(it.wrappedKey), it.wrapAlgorithmVersion) },
            encode(commit.signature), EntryDto.from(requireNotNull(commit.entry)),
        ).also { digest.fill(0) }
        // The alias is registered under the organization before the record itself is written.
        ScreenSecretIndex.registerCreationAliases(secretStore, OrganizationId(task.organizationId), setOf(alias))
        secretStore.put(alias, json.encodeToString(dto))
        Pending(dto)
    }

    /** Recomputes and compares a caller-supplied task without returning the key. */
    fun requireExact(pending: Pending, task: ScreenDirectoryKeyTask) {
        // Takes no lock, because it checks only the Pending it is given and never touches the
        // store.
        val binding = ScreenDirectoryKeyDeliveryTranscript.taskBinding(task)
        val digest = try {
            MessageDigest.getInstance(SHA_256).digest(binding)
        } finally { binding.fill(0) }
        try {
            require(pending.matches(digest)) { "divergent screen directory rotation replay" }
        } finally { digest.fill(0) }
    }

    fun complete(organizationId: String, syncSpaceId: String, brainId: BrainId, epoch: Long) {
        synchronized(secretStore) {
            // Throws if no record exists or its epoch differs; only then is the alias deleted.
            val pending = requireNotNull(pending(organizationId, syncSpaceId, brainId))
            require(pending.epoch == epoch)
            secretStore.delete(alias(organizationId, syncSpaceId, brainId))
        }
    }

    @Serializable data class WrapDto(val deviceId: String, val wrappedKey: String, val version: Int)
    @Serializable data class EntryDto(
        val brainId: String, val epoch: Long, val version: Long, val ciphertext: String,
        val hash: String, val size: Long, val publisherDeviceId: String, val signature: String,
    ) {
        fun toDomain(): EncryptedScreenDirectoryEntry = EncryptedScreenDirectoryEntry(
            BrainId(brainId), epoch, version, decode(ciphertext), decode(hash), size,
            DeviceId(publisherDeviceId), decode(signature),
        )

        companion object {
            fun from(entry: EncryptedScreenDirectoryEntry): EntryDto = EntryDto(
                entry.brainId.value, entry.directoryEpoch, entry.entryVersion, encode(entry.ciphertext),
                encode(entry.ciphertextSha256), entry.ciphertextSize, entry.publisherDeviceId.value,
                encode(entry.signature),
            )
        }
    }
    @Serializable data class Dto(
        val organizationId: String, val syncSpaceId: String, val brainId: String, val epoch: Long,
        val taskDigest: String, val key: String, val wraps: List<WrapDto>, val signature: String,
        val entry: EntryDto,
    )

    private companion object {
        const val SHA_256 = "SHA-256"
        /**
         * With ignoreUnknownKeys false, a stored record carrying an extra field fails to decode.
         */
        val json = Json { ignoreUnknownKeys = false; encodeDefaults = true }
        /**
         * For organization "o1", sync space "s1" and brain "b1", the alias is
         * "team.screen-directory-rotation.v1.o1.s1.b1".
         */
        fun alias(organizationId: String, syncSpaceId: String, brainId: BrainId): String =
            "team.screen-directory-rotation.v1.$organizationId.$syncSpaceId.${brainId.value}"
        /**
         * Without padding, a 32-byte value encodes to 43 characters rather than 44.
         */
        fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun decode(value: String) = Base64.getUrlDecoder().decode(value)
    }
}
