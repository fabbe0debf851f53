/*
 * Keeps per-team secrets: brain stream keys go to KeyManager, while organization directory keys,
 * screen directory keys, their epochs, and the pinned brain mode and role strings go to
 * SecretStore under string aliases. Each directory key is stored as two entries, the encoded key
 * and its epoch as 8 big-endian bytes, and a read returns null unless both entries exist and the
 * epoch entry is exactly 8 bytes long. The byte arrays that the methods here read or build are
 * zeroed in finally blocks. Brain mode can be pinned only once per organization and brain, while
 * role can be replaced or cleared.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.crypto.ScreenSecretIndex
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.getBytes
import com.dordatro.desktop.core.security.putBytes
import java.nio.ByteBuffer

class DefaultTeamBrainKeyStore(
    private val keyManager: KeyManager,
    private val secretStore: SecretStore,
) : TeamBrainKeyStore {

    override fun installBrainKey(brainId: BrainId, epoch: Long, key: TeamBrainKey) {
        // use closes the key when the block exits, including when installKey throws, so the caller
        // must not reuse the key object afterwards.
        key.use {
            keyManager.installKey(SyncStream.Brain(brainId), KeyEpoch(epoch), it, true)
        }
    }

    fun hasCurrentBrainKey(brainId: BrainId): Boolean =
        keyManager.currentEpoch(SyncStream.Brain(brainId)) != null

    fun currentBrainKeyEpoch(brainId: BrainId): Long? =
        keyManager.currentEpoch(SyncStream.Brain(brainId))?.value

    override fun brainKey(brainId: BrainId, epoch: Long): TeamBrainKey? {
        val stream = SyncStream.Brain(brainId)
        // Only the current epoch is served: asking for an older or newer epoch returns null before
        // any key material is read.
        if (keyManager.currentEpoch(stream) != KeyEpoch(epoch)) return null
        val raw = keyManager.keyFor(stream, KeyEpoch(epoch))
        // Raw key material is wiped once the key object has been built.
        return try {
            TeamBrainKey.fromBytes(raw)
        } finally {
            raw.fill(0)
        }
    }

    override fun directoryKey(organizationId: OrganizationId): StoredOrganizationDirectoryKey? {
        val encoded = secretStore.getBytes(directoryAlias(organizationId.value)) ?: return null
        return try {
            // Returning early from inside the outer try still runs its finally, so the encoded key
            // bytes are wiped even when the epoch entry is missing.
            val epochBytes = secretStore.getBytes(directoryEpochAlias(organizationId.value)) ?: return null
            try {
                // An epoch entry of any other length is treated as absent rather than raising an
                // error.
                if (epochBytes.size != 8) return null
                StoredOrganizationDirectoryKey(
                    epoch = ByteBuffer.wrap(epochBytes).long,
                    key = OrganizationDirectoryKey.fromBytes(encoded),
                )
            } finally {
                epochBytes.fill(0)
            }
        } finally {
            encoded.fill(0)
        }
    }

    override fun installDirectoryKey(organizationId: OrganizationId, epoch: Long, key: OrganizationDirectoryKey) {
        // The key entry is written before the epoch entry; until the epoch entry also exists,
        // directoryKey treats the pair as absent.
        key.use { secretStore.putBytes(directoryAlias(organizationId.value), it) }
        // ByteBuffer writes big-endian by default, which matches the read in directoryKey; epoch 3
        // is stored as seven zero bytes followed by 0x03.
        val epochBytes = ByteBuffer.allocate(8).putLong(epoch).array()
        try {
            secretStore.putBytes(directoryEpochAlias(organizationId.value), epochBytes)
        } finally {
            epochBytes.fill(0)
        }
    }

    override fun screenDirectoryKey(
        organizationId: OrganizationId,
        brainId: BrainId,
    ): StoredScreenDirectoryKey? {
        // This uses the same two-entry layout as directoryKey, with aliases taken from
        // ScreenSecretIndex per organization and brain.
        val encoded = secretStore.getBytes(
            ScreenSecretIndex.screenDirectoryAlias(organizationId, brainId),
        ) ?: return null
        return try {
            val epochBytes = secretStore.getBytes(
                ScreenSecretIndex.screenDirectoryEpochAlias(organizationId, brainId),
            ) ?: return null
            try {
                if (epochBytes.size != 8) return null
                StoredScreenDirectoryKey(
                    epoch = ByteBuffer.wrap(epochBytes).long,
                    key = ScreenDirectoryKey.fromBytes(encoded),
                )
            } finally {
                epochBytes.fill(0)
            }
        } finally {
            encoded.fill(0)
        }
    }

    override fun installScreenDirectoryKey(
        organizationId: OrganizationId,
        brainId: BrainId,
        epoch: Long,
        key: ScreenDirectoryKey,
    ) {
        // The organization and brain pair is registered in ScreenSecretIndex before any of its
        // secrets are written.
        ScreenSecretIndex.register(secretStore, organizationId, brainId)
        key.use {
            secretStore.putBytes(
                ScreenSecretIndex.screenDirectoryAlias(organizationId, brainId),
                it,
            )
        }
        val epochBytes = ByteBuffer.allocate(8).putLong(epoch).array()
        try {
            secretStore.putBytes(
                ScreenSecretIndex.screenDirectoryEpochAlias(organizationId, brainId),
                epochBytes,
            )
        } finally {
            epochBytes.fill(0)
        }
    }

    override fun brainMode(organizationId: OrganizationId, brainId: BrainId): TeamBrainMode {
        // A missing pin throws IllegalStateException here, whereas brainModeOrNull returns null
        // for the same case.
        val stored = secretStore.get(brainModeAlias(organizationId.value, brainId.value))
            ?: error("Brain mode is not pinned locally")
        // The stored string must exactly equal an enum constant name; anything else counts as
        // malformed.
        return TeamBrainMode.entries.firstOrNull { it.name == stored }
            ?: error("Brain mode pin is malformed")
    }

    override fun brainModeOrNull(organizationId: OrganizationId, brainId: BrainId): TeamBrainMode? {
        val stored = secretStore.get(brainModeAlias(organizationId.value, brainId.value)) ?: return null
        return TeamBrainMode.entries.firstOrNull { it.name == stored }
            ?: error("Brain mode pin is malformed")
    }

    override fun recordBrainMode(organizationId: OrganizationId, brainId: BrainId, mode: TeamBrainMode) {
        val alias = brainModeAlias(organizationId.value, brainId.value)
        val existing = secretStore.get(alias)
        // A different mode that is already pinned throws IllegalArgumentException; repeating the
        // same mode writes nothing but still registers the pair.
        require(existing == null || existing == mode.name) { "Brain mode is immutable" }
        if (existing == null) secretStore.put(alias, mode.name)
        ScreenSecretIndex.register(secretStore, organizationId, brainId)
    }

    override fun brainRole(organizationId: OrganizationId, brainId: BrainId): TeamBrainRole? =
        secretStore.get(brainRoleAlias(organizationId.value, brainId.value))
            ?.let { stored -> TeamBrainRole.entries.firstOrNull { it.name == stored } }

    /**
     * Only the role and mode pins are removed; directory keys and the KeyManager brain key stay
     * stored.
     */
    fun forgetBrain(organizationId: OrganizationId, brainId: BrainId) {
        secretStore.delete(brainRoleAlias(organizationId.value, brainId.value))
        secretStore.delete(brainModeAlias(organizationId.value, brainId.value))
    }

    override fun recordBrainRole(
        organizationId: OrganizationId,
        brainId: BrainId,
        role: TeamBrainRole?,
    ) {
        val alias = brainRoleAlias(organizationId.value, brainId.value)
        // Passing a null role clears the pin, so brainRole returns null afterwards.
        if (role == null) secretStore.delete(alias)
        else secretStore.put(alias, role.name)
    }

    companion object {
        /**
         * Organization and brain ids are inserted verbatim into versioned aliases, so each
         * organization keeps one directory key entry and one epoch entry.
         */
        fun directoryAlias(organizationId: String): String =
            "team.org-directory-key.v1.$organizationId"

        fun directoryEpochAlias(organizationId: String): String =
            "team.org-directory-key-epoch.v1.$organizationId"

        fun brainModeAlias(organizationId: String, brainId: String): String =
            "team.brain-mode.v1.$organizationId.$brainId"

        fun brainRoleAlias(organizationId: String, brainId: String): String =
            "team.brain-role.v1.$organizationId.$brainId"
    }
}
