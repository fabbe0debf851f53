package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.data.team.DefaultTeamBrainKeyStore
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.security.SecretStore
import java.util.UUID

/**
 * A canonical index of the screen brains the application has created key material for.
 *
 * The directory key (`team.screen-directory-key.v1.<org>.<screen>`), its epoch counter
 * (`team.screen-directory-key-epoch.v1.<org>.<screen>`), and the recovery versions live in the
 * local SecretStore. The index lets those aliases be enumerated and cleared without knowing the
 * screen ids in advance.
 */
object ScreenSecretIndex {

    fun indexAlias(organizationId: OrganizationId): String = "team.screen-secret-index.v1.${organizationId.value}"

    fun screenDirectoryAlias(organizationId: OrganizationId, brainId: BrainId): String =
        "team.screen-directory-key.v1.${organizationId.value}.${brainId.value}"

    fun screenDirectoryEpochAlias(organizationId: OrganizationId, brainId: BrainId): String =
        "team.screen-directory-key-epoch.v1.${organizationId.value}.${brainId.value}"

    fun recoveryVersionsAlias(organizationId: OrganizationId, brainId: BrainId): String =
        "team.screen-recovery-versions.v1.${organizationId.value}.${brainId.value}"

    /**
     * Adds a brain to the organization's index, stored as a sorted, comma-separated id list.
     */
    fun register(secretStore: SecretStore, organizationId: OrganizationId, brainId: BrainId) {
        // Locks on the store instance so concurrent read-modify-write calls cannot drop each
        // other's ids. The lock is reentrant, so the nested calls from registerRecoveryVersion and
        // deleteAll do not deadlock.
        synchronized(secretStore) {
            val ids = readIds(secretStore, organizationId).toMutableSet()
            if (ids.add(brainId)) {
                // Only a new id causes a write, and sorting makes the same set always encode to
                // the same string.
                secretStore.put(indexAlias(organizationId), ids.sortedBy { it.value }.joinToString(",") { it.value })
            }
        }
    }

    fun registerRecoveryVersion(secretStore: SecretStore, organizationId: OrganizationId, brainId: BrainId, version: Long) {
        synchronized(secretStore) {
            // Zero or negative versions throw before anything is written.
            require(version > 0)
            // Indexing the brain first lets deleteAll reach these recovery versions later.
            register(secretStore, organizationId, brainId)
            val aliases = recoveryVersionsAlias(organizationId, brainId)
            // A non-numeric entry makes toLong throw NumberFormatException.
            val current = secretStore.get(aliases)
                ?.split(',')?.filter { it.isNotBlank() }?.map { it.toLong() }?.toMutableSet() ?: mutableSetOf()
            if (current.add(version)) secretStore.put(aliases, current.sorted().joinToString(","))
        }
    }

    /**
     * Deletes every alias owned by the indexed brains, including their mode markers, the index
     * entry itself and every recorded creation alias.
     */
    fun deleteAll(secretStore: SecretStore, organizationId: OrganizationId) {
        synchronized(secretStore) {
            // readIds parses the whole index before any delete runs, so a malformed index throws
            // IllegalStateException with nothing removed.
            readIds(secretStore, organizationId).forEach { brainId ->
                deleteRecovery(secretStore, organizationId, brainId)
                secretStore.delete(screenDirectoryAlias(organizationId, brainId))
                secretStore.delete(screenDirectoryEpochAlias(organizationId, brainId))
                secretStore.delete(DefaultTeamBrainKeyStore.brainModeAlias(organizationId.value, brainId.value))
            }
            // The index is removed only after every brain's aliases are gone. If a delete throws
            // midway, the index survives and a rerun can still find the remaining brains.
            secretStore.delete(indexAlias(organizationId))
            // Recorded creation aliases are removed too, one per line of the record.
            secretStore.get(creationAliasesIndex(organizationId))?.lineSequence()
                ?.filter { it.isNotBlank() }
                ?.forEach { secretStore.delete(it) }
            secretStore.delete(creationAliasesIndex(organizationId))
        }
    }

    fun creationAliasesIndex(organizationId: OrganizationId): String =
        "team.screen-creation-aliases.v1.${organizationId.value}"

    /**
     * Records the exact alias names a creation run intends to write, so cleanup needs no alias
     * re-derivation. The record is newline-separated, so names containing a newline are rejected.
     */
    fun registerCreationAliases(secretStore: SecretStore, organizationId: OrganizationId, aliases: Set<String>) {
        synchronized(secretStore) {
            require(aliases.none { it.contains('\n') })
            val index = creationAliasesIndex(organizationId)
            val current = secretStore.get(index)?.lineSequence()?.filter { it.isNotBlank() }
                ?.toMutableSet() ?: mutableSetOf()
            // Nothing is written unless at least one alias is new.
            if (current.addAll(aliases)) secretStore.put(index, current.sorted().joinToString("\n"))
        }
    }

    /**
     * Deletes only a brain's recovery material, leaving the index entry and directory keys intact.
     */
    fun deleteRecovery(secretStore: SecretStore, organizationId: OrganizationId, brainId: BrainId) {
        synchronized(secretStore) {
            val versionsAlias = recoveryVersionsAlias(organizationId, brainId)
            val versions = secretStore.get(versionsAlias)
                ?.split(',')?.filter { it.isNotBlank() }?.map { it.toLong() }.orEmpty()
            versions.forEach { version ->
                secretStore.delete(ScreenRecoveryKeyStore.alias(organizationId, brainId, version))
                secretStore.delete(ScreenRecoveryKeyStore.keyIdAlias(organizationId, brainId, version))
            }
            // The current-version alias is removed even when no versions were recorded.
            secretStore.delete(ScreenRecoveryKeyStore.currentVersionAlias(organizationId, brainId))
            secretStore.delete(versionsAlias)
        }
    }

    private fun readIds(secretStore: SecretStore, organizationId: OrganizationId): Set<BrainId> {
        val encoded = secretStore.get(indexAlias(organizationId)) ?: return emptySet()
        if (encoded.isBlank()) return emptySet()
        // The index is owned local state, not untrusted input: a tampered entry must fail loudly
        // here rather than become a derived alias to delete.
        return encoded.split(',').map { raw ->
            BrainId(
                try {
                    // Round-tripping through UUID yields the lowercase canonical form, so ids are
                    // compared and re-derived into aliases consistently.
                    UUID.fromString(raw).toString()
                } catch (t: IllegalArgumentException) {
                    throw IllegalStateException("screen secret index is malformed", t)
                }
            )
        }.toSet()
    }
}
