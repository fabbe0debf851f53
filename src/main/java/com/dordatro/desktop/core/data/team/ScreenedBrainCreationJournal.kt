/*
 * Journals the creation of a screened brain so that it can resume after a crash. persist stores
 * all the inputs in one JSON record under an alias tied to the session binding: the recovery
 * package and code, the raw brain and directory keys, and the signed directory entry.
 * resumePersist then works through the stages in order. It restores the recovery material into the
 * recovery store, pins the brain mode, installs the epoch-1 directory key and stores the brain key
 * under its own alias, rewriting the record's stage after each step. load returns the record only
 * once it is READY and well formed, key serves the stored brain key, and complete deletes both
 * aliases.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPublicRecipient
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.ScreenRecoveryGenerated
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.ScreenRecoveryPublicInfo
import com.dordatro.desktop.core.crypto.ScreenRecoveryRestoreOutcome
import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state itself; all progress lives in secretStore, so a new instance with the
 * same stores resumes where an earlier one stopped.
 */
class ScreenedBrainCreationJournal(
    private val secretStore: SecretStore,
    private val keyStore: TeamBrainKeyStore,
    private val recoveryStore: ScreenRecoveryKeyStore,
    private val recoveryCodec: ScreenRecoveryPackageCodec,
) : ScreenedFreshBrainKeySource {
    /**
     * In-memory input to persist, carrying live key objects; the internal constructor keeps
     * creation inside this module.
     */
    class Prepared internal constructor(
        val binding: TeamSessionBinding,
        val requestId: String,
        val brainId: BrainId,
        val recovery: ScreenRecoveryGenerated,
        val brainKey: TeamBrainKey,
        val directoryKey: ScreenDirectoryKey,
        val entry: EncryptedScreenDirectoryEntry,
    )

    /**
     * Read-only view over a Dto that load has checked; each getter decodes Base64 again, so every
     * access returns fresh byte arrays.
     */
    class Pending(internal val dto: Dto) {
        val requestId: String get() = dto.requestId
        val brainId: BrainId get() = BrainId(dto.brainId)
        val recovery: ScreenRecoveryPublicRecipient get() = ScreenRecoveryPublicRecipient(
            decode(dto.recoveryPublicKey),
            dto.recoveryKeyVersion,
            decode(dto.recoveryKeyId),
        )
        val packageSha256: ByteArray get() = decode(dto.packageSha256)
        val entry: EncryptedScreenDirectoryEntry get() = EncryptedScreenDirectoryEntry(
            brainId = BrainId(dto.brainId),
            directoryEpoch = dto.directoryEpoch,
            entryVersion = dto.entryVersion,
            ciphertext = decode(dto.ciphertext),
            ciphertextSha256 = decode(dto.ciphertextSha256),
            ciphertextSize = dto.ciphertextSize,
            publisherDeviceId = DeviceId(dto.publisherDeviceId),
            signature = decode(dto.signature),
        )
    }

    /**
     * The persisted journal record: byte fields are unpadded URL-safe Base64, and stage holds a
     * Stage name. It includes the recovery code and raw key bytes, so it is written only to
     * secretStore.
     */
    @Serializable
    data class Dto(
        val organizationId: String,
        val syncSpaceId: String,
        val principalId: String,
        val requestId: String,
        val brainId: String,
        val recoveryPublicKey: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val recoveryCreatedAtMillis: Long,
        val packageSha256: String,
        val directoryEpoch: Long,
        val entryVersion: Long,
        val ciphertext: String,
        val ciphertextSha256: String,
        val ciphertextSize: Long,
        val publisherDeviceId: String,
        val signature: String,
        val packageExported: Boolean,
        val recoveryPackage: String,
        val recoveryCode: String,
        val brainKey: String,
        val directoryKey: String,
        val stage: String,
    )

    /**
     * The ordinals define the sequence, because advance allows only a move of exactly one ordinal;
     * reordering or inserting constants changes which transitions are legal.
     */
    private enum class Stage {
        PREPARING,
        RECOVERY_STORED,
        MODE_PINNED,
        DIRECTORY_INSTALLED,
        READY,
    }

    /**
     * The three require checks bind the recovery key's public info to this brain, organization and
     * sync space before anything is stored.
     */
    fun persist(prepared: Prepared) {
        val binding = prepared.binding
        require(prepared.recovery.publicInfo.brainId == prepared.brainId)
        require(prepared.recovery.publicInfo.organizationId == binding.organizationId)
        require(prepared.recovery.publicInfo.syncSpaceId == binding.syncSpaceId)
        // The candidate always starts at PREPARING; packageSha256 is the SHA-256 of the package
        // bytes, which load later checks to be 32 bytes.
        val candidate = Dto(
            organizationId = binding.organizationId.value,
            syncSpaceId = binding.syncSpaceId.value,
            principalId = binding.principalId.value,
            requestId = prepared.requestId,
            brainId = prepared.brainId.value,
            recoveryPublicKey = encode(prepared.recovery.publicInfo.publicKey),
            recoveryKeyVersion = prepared.recovery.publicInfo.keyVersion,
            recoveryKeyId = encode(prepared.recovery.publicInfo.keyId),
            recoveryCreatedAtMillis = prepared.recovery.publicInfo.createdAtMillis,
            packageSha256 = encode(MessageDigest.getInstance("SHA-256").digest(prepared.recovery.packageBytes)),
            directoryEpoch = prepared.entry.directoryEpoch,
            entryVersion = prepared.entry.entryVersion,
            ciphertext = encode(prepared.entry.ciphertext),
            ciphertextSha256 = encode(prepared.entry.ciphertextSha256),
            ciphertextSize = prepared.entry.ciphertextSize,
            publisherDeviceId = prepared.entry.publisherDeviceId.value,
            signature = encode(prepared.entry.signature),
            packageExported = true,
            recoveryPackage = encode(prepared.recovery.packageBytes),
            recoveryCode = prepared.recovery.recoveryCode,
            brainKey = prepared.brainKey.use(::encode),
            directoryKey = prepared.directoryKey.use(::encode),
            stage = Stage.PREPARING.name,
        )
        val encoded = json.encodeToString(candidate)
        val journalAlias = journalAlias(binding)
        val existing = secretStore.get(journalAlias)
        if (existing != null) {
            // A replay may only resume a journal that matches this request apart from its stage.
            val stored = json.decodeFromString<Dto>(existing)
            // The stage is the only field allowed to differ, so a replay with another requestId,
            // key or entry throws IllegalArgumentException instead of overwriting the journal.
            require(stored.copy(stage = candidate.stage) == candidate) { "divergent screened creation replay" }
            resumePersist(binding, stored)
            return
        }
        // Both aliases are registered under the organization before either one is written.
        ScreenSecretIndex.registerCreationAliases(
            secretStore,
            binding.organizationId,
            setOf(journalAlias, brainKeyAlias(prepared.brainId)),
        )
        secretStore.put(journalAlias, encoded)
        resumePersist(binding, candidate)
    }

    /**
     * Returns null only when no journal exists; a journal still at, for example,
     * DIRECTORY_INSTALLED, or a malformed one, throws IllegalArgumentException instead.
     */
    fun load(binding: TeamSessionBinding): Pending? {
        val dto = secretStore.get(journalAlias(binding))
            ?.let { json.decodeFromString<Dto>(it) }
            ?: return null
        require(dto.organizationId == binding.organizationId.value)
        require(dto.syncSpaceId == binding.syncSpaceId.value)
        require(dto.principalId == binding.principalId.value && dto.packageExported && dto.stage == Stage.READY.name)
        // The UUID round trip accepts only the canonical lowercase form; an uppercase ID parses
        // but comes back lowercased, so it fails.
        require(UUID.fromString(dto.requestId).toString() == dto.requestId)
        require(UUID.fromString(dto.brainId).toString() == dto.brainId)
        require(decode(dto.recoveryPublicKey).size == 32 && decode(dto.recoveryKeyId).size == 32)
        require(dto.recoveryKeyVersion > 0 && decode(dto.packageSha256).size == 32)
        // The decoded ciphertext length must equal the recorded ciphertextSize, for example 1024
        // bytes against 1024L.
        require(decode(dto.ciphertext).size.toLong() == dto.ciphertextSize)
        require(decode(dto.ciphertextSha256).size == 32 && decode(dto.signature).size == 64)
        return Pending(dto)
    }

    /**
     * Only epoch 1 is served. It returns null before the DIRECTORY_INSTALLED step has stored the
     * key and after complete has deleted it; the finally block zeroes the raw bytes even if
     * fromBytes throws.
     */
    override fun key(brainId: BrainId, epoch: Long): TeamBrainKey? {
        if (epoch != 1L) return null
        val raw = secretStore.getBytes(brainKeyAlias(brainId)) ?: return null
        try {
            return TeamBrainKey.fromBytes(raw)
        } finally {
            raw.fill(0)
        }
    }

    /**
     * Requires a READY journal for the same brain. The brain key is deleted first, so if the run
     * stops between the two deletes, load still succeeds while key returns null.
     */
    fun complete(binding: TeamSessionBinding, brainId: BrainId) {
        val pending = requireNotNull(load(binding))
        require(pending.brainId == brainId)
        secretStore.delete(brainKeyAlias(brainId))
        secretStore.delete(journalAlias(binding))
    }

    // Runs the remaining stages in order, recording each completed stage in the journal.
    private fun resumePersist(binding: TeamSessionBinding, initial: Dto) {
        var current = initial
        val brainId = BrainId(current.brainId)
        // Built from the journal rather than from Prepared, so a resumed run rebuilds the same
        // info from the stored fields.
        val publicInfo = ScreenRecoveryPublicInfo(
            1,
            decode(current.recoveryPublicKey),
            decode(current.recoveryKeyId),
            current.recoveryKeyVersion,
            binding.organizationId,
            binding.syncSpaceId,
            brainId,
            current.recoveryCreatedAtMillis,
        )
        // Each block checks current.stage after the previous block has advanced it, so one call
        // runs all the remaining stages; a journal at MODE_PINNED skips the first two blocks.
        if (current.stage == Stage.PREPARING.name) {
            // Any outcome other than Restored fails the check with IllegalStateException and
            // leaves the stage at PREPARING, so a replay retries the restore.
            check(
                recoveryCodec.restore(
                    decode(current.recoveryPackage),
                    current.recoveryCode,
                    binding.organizationId,
                    binding.syncSpaceId,
                    brainId,
                    current.recoveryKeyVersion,
                ) { material -> recoveryStore.store(publicInfo, material) } is ScreenRecoveryRestoreOutcome.Restored
            )
            current = advance(binding, current, Stage.PREPARING, Stage.RECOVERY_STORED)
        }
        if (current.stage == Stage.RECOVERY_STORED.name) {
            // The stage is recorded only after this call, so a stop between the two makes a replay
            // call recordBrainMode again.
            keyStore.recordBrainMode(binding.organizationId, brainId, TeamBrainMode.SCREENED)
            current = advance(binding, current, Stage.RECOVERY_STORED, Stage.MODE_PINNED)
        }
        if (current.stage == Stage.MODE_PINNED.name) {
            // The decoded key bytes are zeroed in finally whether or not the install succeeds.
            val raw = decode(current.directoryKey)
            try {
                keyStore.installScreenDirectoryKey(
                    binding.organizationId,
                    brainId,
                    1,
                    ScreenDirectoryKey.fromBytes(raw),
                )
            } finally {
                raw.fill(0)
            }
            current = advance(binding, current, Stage.MODE_PINNED, Stage.DIRECTORY_INSTALLED)
        }
        if (current.stage == Stage.DIRECTORY_INSTALLED.name) {
            val raw = decode(current.brainKey)
            try {
                // This is the alias that key() reads and complete deletes.
                secretStore.putBytes(brainKeyAlias(brainId), raw)
            } finally {
                raw.fill(0)
            }
            // The returned Dto is not needed because READY is the last stage.
            advance(binding, current, Stage.DIRECTORY_INSTALLED, Stage.READY)
        }
    }

    /**
     * The updated journal is written before it is returned, so the stage on disk never lags the
     * work done. For example, expected RECOVERY_STORED (ordinal 1) may only go to MODE_PINNED
     * (ordinal 2).
     */
    private fun advance(binding: TeamSessionBinding, dto: Dto, expected: Stage, next: Stage): Dto {
        require(dto.stage == expected.name && next.ordinal == expected.ordinal + 1)
        return dto.copy(stage = next.name).also { updated ->
            secretStore.put(journalAlias(binding), json.encodeToString(updated))
        }
    }

    /**
     * Keyed by organization, sync space and principal, so each binding has at most one creation in
     * flight; a different request for the same binding fails the replay check in persist.
     */
    private fun journalAlias(binding: TeamSessionBinding): String =
        "team.screen-create.v1.${binding.organizationId.value}.${binding.syncSpaceId.value}.${binding.principalId.value}"

    /**
     * Keyed only by brain ID, independent of the binding.
     */
    private fun brainKeyAlias(brainId: BrainId): String = "team.screen-create-brain-key.v1.${brainId.value}"

    private companion object {
        /**
         * With ignoreUnknownKeys false, a stored record containing extra fields fails to decode.
         */
        val json = Json {
            ignoreUnknownKeys = false
            encodeDefaults = true
        }

        fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /**
         * Throws IllegalArgumentException on malformed input, which surfaces through load and
         * resumePersist.
         */
        fun decode(value: String) = Base64.getUrlDecoder().decode(value)
    }
}
