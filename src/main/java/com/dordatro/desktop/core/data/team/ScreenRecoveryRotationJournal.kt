/*
 * Records a per-brain screen recovery key rotation as one JSON entry in the secret store, keyed by
 * organization, sync space and brain, and moves it through the Stage sequence. begin writes the
 * PREPARED entry, or returns the stored one when the same request is replayed. ensureKeyStored
 * restores the generated package into the key store without making it current, then moves the
 * entry to KEY_STORED. Later stages move one step at a time through advance, and complete deletes
 * the entry once it is ACKED. begin, load, advance and complete each lock on the secret store
 * instance, and every read passes through load, which checks the entry against the session
 * binding.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.ScreenRecoveryGenerated
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.ScreenRecoveryPublicInfo
import com.dordatro.desktop.core.crypto.ScreenRecoveryRestoreOutcome
import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.security.SecretStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ScreenRecoveryRotationJournal(
    private val secretStore: SecretStore,
    private val recoveryStore: ScreenRecoveryKeyStore,
    private val codec: ScreenRecoveryPackageCodec,
) {
    /**
     * advance compares ordinals, so the order of these entries defines the only legal transitions,
     * and stored entries hold the names.
     */
    enum class Stage { PREPARED, KEY_STORED, ROTATED, ACTIVATED, DELIVERED, ACKING, ACKED }

    fun begin(
        binding: TeamSessionBinding,
        brainId: BrainId,
        oldKeyVersion: Long,
        expectedRecoveryStateVersion: Long,
        generated: ScreenRecoveryGenerated,
    ): Pending = synchronized(secretStore) {
        // The generated key must belong to the bound organization, sync space and brain, and be
        // exactly one version above the old one: oldKeyVersion 4 requires keyVersion 5.
        require(generated.publicInfo.organizationId == binding.organizationId)
        require(generated.publicInfo.syncSpaceId == binding.syncSpaceId)
        require(generated.publicInfo.brainId == brainId && generated.publicInfo.keyVersion == oldKeyVersion + 1)
        val alias = alias(binding, brainId)
        // load throws rather than returning null when a stored entry belongs to another principal
        // or fails validation.
        val existing = load(binding, brainId)
        // The request is built even on replay so it can be compared with the stored entry; its
        // stage is always PREPARED.
        val requested = Dto(
            organizationId = binding.organizationId.value,
            syncSpaceId = binding.syncSpaceId.value,
            principalId = binding.principalId.value,
            requestId = UUID.randomUUID().toString(),
            brainId = brainId.value,
            oldKeyVersion = oldKeyVersion,
            expectedRecoveryStateVersion = expectedRecoveryStateVersion,
            formatVersion = generated.publicInfo.formatVersion,
            newKeyVersion = generated.publicInfo.keyVersion,
            publicKey = encode(generated.publicInfo.publicKey),
            keyId = encode(generated.publicInfo.keyId),
            createdAtMillis = generated.publicInfo.createdAtMillis,
            packageBytes = encode(generated.packageBytes),
            recoveryCode = generated.recoveryCode,
            packageSha256 = encode(MessageDigest.getInstance(SHA_256).digest(generated.packageBytes)),
            packageExported = true,
            stage = Stage.PREPARED.name,
        )
        if (existing == null) {
            // The alias is registered only on the first write for this organization, sync space
            // and brain.
            ScreenSecretIndex.registerCreationAliases(secretStore, binding.organizationId, setOf(alias))
            secretStore.put(alias, json.encodeToString(requested))
            Pending(requested)
        } else {
            // A replayed request must match the stored one apart from its freshly generated request id.
            require(existing.dto.copy(requestId = requested.requestId) == requested) {
                "divergent screen recovery rotation replay"
            }
            // A replay matches only while the stored stage is still PREPARED and the package,
            // recovery code and key data are identical. It then returns the stored entry with its
            // original request id.
            existing
        }
    }

    fun load(binding: TeamSessionBinding, brainId: BrainId): Pending? = synchronized(secretStore) {
        // A missing entry yields null and skips validation.
        val raw = secretStore.get(alias(binding, brainId)) ?: return@synchronized null
        Pending(json.decodeFromString<Dto>(raw)).also {
            val dto = it.dto
            require(dto.organizationId == binding.organizationId.value && dto.syncSpaceId == binding.syncSpaceId.value)
            require(dto.principalId == binding.principalId.value && dto.brainId == brainId.value && dto.packageExported)
            // Round-tripping through UUID requires the stored request id to be in canonical UUID
            // text form.
            require(UUID.fromString(dto.requestId).toString() == dto.requestId)
            require(dto.oldKeyVersion > 0 && dto.newKeyVersion == dto.oldKeyVersion + 1)
            // Checking the name here keeps Pending.stage's valueOf from throwing on an unknown
            // stage later.
            require(Stage.entries.any { stage -> stage.name == dto.stage })
        }
    }

    /**
     * The restore runs outside the lock. Only a PREPARED entry triggers it; any later stage
     * returns the pending entry unchanged.
     */
    fun ensureKeyStored(binding: TeamSessionBinding, pending: Pending): Pending {
        if (pending.stage != Stage.PREPARED) return pending
        // makeCurrent = false keeps the new key pending until the ACTIVATED stage activates it.
        // Any outcome other than Restored throws, so the journal stays PREPARED.
        codec.restore(
            packageBytes = decode(pending.dto.packageBytes),
            recoveryCode = pending.dto.recoveryCode,
            expectedOrganizationId = binding.organizationId,
            expectedSyncSpaceId = binding.syncSpaceId,
            expectedBrainId = pending.brainId,
            expectedKeyVersion = pending.newKeyVersion,
        ) { restored -> recoveryStore.store(pending.publicInfo, restored, makeCurrent = false) }
            .also { check(it is ScreenRecoveryRestoreOutcome.Restored) }
        return advance(binding, pending, Stage.PREPARED, Stage.KEY_STORED)
    }

    fun advance(binding: TeamSessionBinding, pending: Pending, expected: Stage, next: Stage): Pending =
        synchronized(secretStore) {
            // Only single forward steps are allowed, such as KEY_STORED to ROTATED.
            require(next.ordinal == expected.ordinal + 1)
            // Reloading compares against the persisted entry, not the caller's copy, which may be
            // stale.
            val current = requireNotNull(load(binding, pending.brainId))
            // Already advanced by an earlier attempt.
            if (current.stage == next) return@synchronized current
            // The whole DTO, stage included, must match, so a Pending from another request or at
            // another stage is rejected.
            require(current.stage == expected && current.dto == pending.dto)
            val updated = current.dto.copy(stage = next.name)
            // The stage is written before the new Pending is returned, so a crash after this line
            // resumes from next.
            secretStore.put(alias(binding, pending.brainId), json.encodeToString(updated))
            Pending(updated)
        }

    fun complete(binding: TeamSessionBinding, pending: Pending) {
        synchronized(secretStore) {
            val current = requireNotNull(load(binding, pending.brainId))
            // Deletion happens only after the final ACKED stage is persisted for this exact
            // request.
            require(current.stage == Stage.ACKED && current.dto == pending.dto)
            secretStore.delete(alias(binding, pending.brainId))
        }
    }

    /**
     * Byte fields are held as unpadded URL-safe Base64 text and the stage as its enum name.
     */
    @Serializable
    data class Dto(
        val organizationId: String,
        val syncSpaceId: String,
        val principalId: String,
        val requestId: String,
        val brainId: String,
        val oldKeyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val formatVersion: Int,
        val newKeyVersion: Long,
        val publicKey: String,
        val keyId: String,
        val createdAtMillis: Long,
        val packageBytes: String,
        val recoveryCode: String,
        val packageSha256: String,
        val packageExported: Boolean,
        val stage: String,
    )

    /**
     * The internal constructor means callers outside the module obtain a Pending only through
     * begin, load or advance.
     */
    class Pending internal constructor(internal val dto: Dto) {
        val requestId: String get() = dto.requestId
        val brainId: BrainId get() = BrainId(dto.brainId)
        val oldKeyVersion: Long get() = dto.oldKeyVersion
        val expectedRecoveryStateVersion: Long get() = dto.expectedRecoveryStateVersion
        val newKeyVersion: Long get() = dto.newKeyVersion
        val stage: Stage get() = Stage.valueOf(dto.stage)
        /**
         * publicInfo is rebuilt and decoded on each access. Its keyVersion is the new key version,
         * not the old one.
         */
        val publicInfo: ScreenRecoveryPublicInfo
            get() = ScreenRecoveryPublicInfo(
                formatVersion = dto.formatVersion,
                publicKey = decode(dto.publicKey),
                keyId = decode(dto.keyId),
                keyVersion = dto.newKeyVersion,
                organizationId = OrganizationId(dto.organizationId),
                syncSpaceId = SyncSpaceId(dto.syncSpaceId),
                brainId = BrainId(dto.brainId),
                createdAtMillis = dto.createdAtMillis,
            )
        val packageSha256: ByteArray get() = decode(dto.packageSha256)
    }

    private companion object {
        const val SHA_256 = "SHA-256"
        /**
         * With ignoreUnknownKeys set to false, decoding an entry that has extra fields throws
         * instead of dropping them.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
        /**
         * The alias omits the principal, so each organization, sync space and brain holds at most
         * one rotation entry.
         */
        fun alias(binding: TeamSessionBinding, brainId: BrainId): String =
            "team.screen-recovery-rotation.v1.${binding.organizationId.value}.${binding.syncSpaceId.value}.${brainId.value}"
        fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        /**
         * The decoder accepts the unpadded text produced by encode.
         */
        fun decode(value: String) = Base64.getUrlDecoder().decode(value)
    }
}
