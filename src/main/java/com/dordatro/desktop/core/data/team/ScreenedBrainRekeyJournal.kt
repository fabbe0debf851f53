/*
 * Persists one pending fresh key per organization, sync space and brain as a JSON record in the
 * secret store, along with the rekey epoch and a SHA-256 of the task binding. prepare either
 * returns the stored key after checking that the replayed task agrees, or generates, registers and
 * stores a new one. The task-based complete deletes the record once the epoch and binding hash
 * match. pending, matches and the id-based complete work from ids alone: they report a record,
 * compare a candidate key with it, and remove it. Every public method locks on the secret store,
 * so read-check-write sequences never interleave.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.crypto.ScreenedBrainKeyDeliveryTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.security.SecretStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.util.Base64

/** Keeps the fresh key of a screened rekey in the secret store, so a replay of the same task gets the same key until it is completed. */
internal class ScreenedBrainRekeyJournal(
    private val secretStore: SecretStore,
    private val generate: () -> TeamBrainKey,
) {
    /**
     * Carries the stored epoch back into matches and the id-based complete, which both recheck it
     * against the record.
     */
    data class Pending(val brainId: BrainId, val epoch: Long)

    fun prepare(task: BrainKeyDeliveryTask): TeamBrainKey = synchronized(secretStore) {
        /**
         * Only screened tasks that need a fresh key beyond epoch 1 are journaled; any other task
         * fails with IllegalArgumentException.
         */
        require(task.mode == TeamBrainMode.SCREENED && task.freshKeyRequired && task.epoch > 1)
        val syncSpaceId = requireNotNull(task.syncSpaceId)
        val binding = ScreenedBrainKeyDeliveryTranscript.taskBinding(task)
        /**
         * Only the digest is kept and compared, and the binding bytes are zeroed in finally even
         * if hashing throws.
         */
        val bindingHash = try {
            MessageDigest.getInstance(SHA_256).digest(binding)
        } finally {
            binding.fill(0)
        }
        val alias = alias(task.organizationId, syncSpaceId, task.brainId)
        /**
         * An existing record means a replay, so the ids, epoch and binding hash must all agree. On
         * a match the stored key is returned instead of a new one; otherwise the call fails as
         * divergent.
         */
        load(alias)?.let { dto ->
            require(
                dto.organizationId == task.organizationId &&
                    dto.syncSpaceId == syncSpaceId &&
                    dto.brainId == task.brainId.value &&
                    dto.epoch == task.epoch &&
                    MessageDigest.isEqual(decode(dto.taskBindingSha256), bindingHash),
            ) { "divergent screened rekey replay" }
            bindingHash.fill(0)
            val raw = decode(dto.key)
            try {
                return TeamBrainKey.fromBytes(raw)
            } finally {
                raw.fill(0)
            }
        }
        val key = generate()
        val stored = Dto(
            organizationId = task.organizationId,
            syncSpaceId = syncSpaceId,
            brainId = task.brainId.value,
            epoch = task.epoch,
            taskBindingSha256 = encode(bindingHash),
            key = key.use(::encode),
        )
        bindingHash.fill(0)
        /**
         * The alias is registered for the organization before the record is written.
         */
        ScreenSecretIndex.registerCreationAliases(secretStore, OrganizationId(task.organizationId), setOf(alias))
        secretStore.put(alias, json.encodeToString(Dto.serializer(), stored))
        return key
    }

    fun complete(task: BrainKeyDeliveryTask) = synchronized(secretStore) {
        val syncSpaceId = requireNotNull(task.syncSpaceId)
        val alias = alias(task.organizationId, syncSpaceId, task.brainId)
        // Fails when no record exists, so a second complete for the same task throws.
        val existing = requireNotNull(load(alias))
        val binding = ScreenedBrainKeyDeliveryTranscript.taskBinding(task)
        val bindingHash = try {
            MessageDigest.getInstance(SHA_256).digest(binding)
        } finally {
            binding.fill(0)
        }
        // The record is deleted only after the epoch and hash checks pass, and the hash is zeroed
        // whether or not they do.
        try {
            require(
                existing.epoch == task.epoch &&
                    MessageDigest.isEqual(decode(existing.taskBindingSha256), bindingHash),
            )
            secretStore.delete(alias)
        } finally {
            bindingHash.fill(0)
        }
    }

    fun pending(organizationId: String, syncSpaceId: String, brainId: BrainId): Pending? =
        synchronized(secretStore) {
            val dto = load(alias(organizationId, syncSpaceId, brainId)) ?: return null
            // Checks the record against the requested ids, an epoch above 1 and a 32-byte hash.
            require(
                dto.organizationId == organizationId &&
                    dto.syncSpaceId == syncSpaceId &&
                    dto.brainId == brainId.value &&
                    dto.epoch > 1 &&
                    decode(dto.taskBindingSha256).size == SHA_256_BYTES,
            )
            val key = decode(dto.key)
            try {
                // The parsed key is discarded; this only verifies that the stored bytes form a
                // valid key.
                TeamBrainKey.fromBytes(key)
            } finally {
                key.fill(0)
            }
            return Pending(brainId = brainId, epoch = dto.epoch)
        }

    fun matches(organizationId: String, syncSpaceId: String, pending: Pending, key: TeamBrainKey): Boolean =
        synchronized(secretStore) {
            val dto = requireNotNull(load(alias(organizationId, syncSpaceId, pending.brainId)))
            require(dto.epoch == pending.epoch)
            val expected = decode(dto.key)
            try {
                // isEqual compares the candidate's raw bytes with the stored key.
                return key.use { candidate -> MessageDigest.isEqual(expected, candidate) }
            } finally {
                expected.fill(0)
            }
        }

    /**
     * Unlike the task-based complete, this checks only the epoch, not the binding hash.
     */
    fun complete(organizationId: String, syncSpaceId: String, pending: Pending) = synchronized(secretStore) {
        val alias = alias(organizationId, syncSpaceId, pending.brainId)
        val dto = requireNotNull(load(alias))
        require(dto.epoch == pending.epoch)
        secretStore.delete(alias)
    }

    @Serializable
    private data class Dto(
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val epoch: Long,
        val taskBindingSha256: String,
        val key: String,
    )

    private fun load(alias: String): Dto? =
        secretStore.get(alias)?.let { json.decodeFromString(Dto.serializer(), it) }

    private companion object {
        const val SHA_256 = "SHA-256"
        const val SHA_256_BYTES = 32
        val json = Json {
            // Unknown fields in a stored record make decoding throw.
            ignoreUnknownKeys = false
            encodeDefaults = true
        }

        /**
         * For org o1, space s1 and brain b1 this gives team.screen-rekey.v1.o1.s1.b1. There is one
         * record per triple, so prepare for a later epoch fails while an older record remains.
         */
        fun alias(organizationId: String, syncSpaceId: String, brainId: BrainId): String =
            "team.screen-rekey.v1.$organizationId.$syncSpaceId.${brainId.value}"

        /**
         * URL-safe Base64 without padding, so a 32-byte hash encodes to 43 characters.
         */
        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    }
}
