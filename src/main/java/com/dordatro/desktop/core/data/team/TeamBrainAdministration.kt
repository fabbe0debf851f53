/*
 * Runs team-brain administration over a team-control session, where each public call first obtains
 * a control token from the session binding and then calls the brain endpoint. Listing records each
 * brain's mode and role in the key store, then resolves display names by checking, in order,
 * restricted, screened, directory-decrypted and local-name cases. Creation registers a brain,
 * caches its key at epoch one, makes sure an organization directory key exists, and uploads the
 * encrypted name together with its SHA-256 digest. The directory key is stored per organization
 * and is reused, rotated or rewrapped according to the endpoint's pending key task.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedTeamBrainDirectoryEntry
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyWrap
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Lists, creates and changes the lifecycle and access of team brains. Brain names are
 * stored encrypted under the organization directory key in the team-brain directory.
 */
public class TeamBrainAdministration(
    private val sessions: TeamControlSession,
    private val endpoint: TeamBrainEndpoint,
    private val keyStore: TeamBrainKeyStore,
    private val crypto: TeamBrainCrypto,
    private val logger: Logger,
    /**
     * Optional source of names for SCREENED brains.
     */
    private val screenedDirectory: ScreenedBrainDirectory? = null,
    private val localBrainName: suspend (BrainId) -> String? = { null },
) {
    /**
     * Returns the organization's brains with their names recovered where possible:
     * restricted brains keep no name, screened brains take theirs from the screened
     * directory, and the others are decrypted with the organization directory key or
     * fall back to the local name.
     */
    public suspend fun list(binding: TeamSessionBinding): List<TeamBrainSummary> =
        listing(binding).brains

    /**
     * Lists a team brain's access grants.
     */
    public suspend fun accessList(
        binding: TeamSessionBinding,
        brainId: BrainId,
    ): List<TeamBrainAccessEntry> =
        endpoint.accessList(sessions.controlToken(binding), brainId)

    /**
     * Lists the organization's brains, with names recovered as in [list].
     */
    public suspend fun listing(binding: TeamSessionBinding): TeamBrainListing {
        val token = sessions.controlToken(binding)
        val listing = endpoint.listing(token)
        // Only the brains list is replaced; every other field of the endpoint's listing is copied
        // through unchanged.
        return listing.copy(brains = named(binding, token, listing.brains))
    }

    // Returns one summary per input brain, in the same order. Each brain takes the first case that
    // applies: restricted, then screened, then no directory key, then the directory entry.
    private suspend fun named(
        binding: TeamSessionBinding,
        token: TeamControlToken,
        brains: List<TeamBrainSummary>,
    ): List<TeamBrainSummary> {
        // Remember each brain's mode and the caller's role locally.
        brains.forEach {
            keyStore.recordBrainMode(binding.organizationId, it.brainId, it.mode)
            keyStore.recordBrainRole(binding.organizationId, it.brainId, it.effectiveRole)
        }
        // Only the key bytes are kept. Each directory entry carries its own epoch, and that epoch
        // is passed to decryption.
        val directoryKey = keyStore.directoryKey(binding.organizationId)?.key
        val entries =
            directoryKey?.let {
                try {
                    // If the endpoint returns two entries for one brain, associateBy keeps the
                    // later one.
                    endpoint.listDirectoryEntries(token).associateBy { entry -> entry.brainId }
                } catch (_: TeamSetupException) {
                    // A setup failure here leaves the map empty, so every brain that reaches the
                    // directory path gets the local-name fallback. Other exceptions are not caught
                    // and propagate out of the listing.
                    emptyMap()
                }
            } ?: emptyMap()
        return brains.map { brain ->
            when {
                // Restricted brains expose nothing but their identifier.
                brain.restricted -> brain.copy(decryptedName = null)
                // Because this case comes after the restricted check, a restricted screened brain
                // is never looked up. Screened names also need no directory key.
                brain.mode == TeamBrainMode.SCREENED ->
                    brain.copy(
                        decryptedName =
                            try {
                                screenedDirectory?.get(binding, brain.brainId)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the coroutine still stops. Any other
                                // failure from the screened directory just leaves the name null.
                                throw e
                            } catch (_: Exception) {
                                null
                            },
                    )
                // Without a local directory key no entry can be decrypted, so the brain takes its
                // local name.
                directoryKey == null -> brain.withLocalName()
                else -> {
                    val entry = entries[brain.brainId]
                    if (entry == null) {
                        brain.withLocalName()
                    } else {
                        // A tampered row is skipped rather than failing the listing.
                        val digestMatches =
                            MessageDigest.isEqual(
                                MessageDigest.getInstance("SHA-256").digest(entry.ciphertext),
                                entry.ciphertextSha256,
                            )
                        // The decryption is only tried after the ciphertext's SHA-256 matches the
                        // stored digest. A digest mismatch and a decryption failure both produce
                        // null and then the local-name fallback.
                        val name =
                            if (digestMatches) {
                                runCatching {
                                    crypto.decryptDirectoryName(
                                        organizationDirectoryKey = directoryKey,
                                        organizationId = binding.organizationId,
                                        brainId = brain.brainId,
                                        directoryEpoch = entry.directoryEpoch,
                                        entryVersion = entry.entryVersion,
                                        ciphertext = entry.ciphertext,
                                    )
                                }.getOrNull()
                            } else {
                                null
                            }
                        if (name == null) {
                            brain.withLocalName()
                        } else {
                            brain.copy(decryptedName = name)
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the locally known name when no name was recovered.
     */
    private suspend fun TeamBrainSummary.withLocalName(): TeamBrainSummary =
        if (decryptedName != null) this else copy(decryptedName = localBrainName(brainId))

    /**
     * Generates a random brain key, registers the brain, caches the key locally and
     * stores the name encrypted in the organization directory.
     */
    public suspend fun create(
        binding: TeamSessionBinding,
        plaintextName: String,
    ): BrainId {
        // Each step below depends on the one before it. If a later step throws, the brain stays
        // registered and its key stays cached with no directory entry, and listing then shows it
        // through the local-name fallback.
        val token = sessions.controlToken(binding)
        val brainKey = crypto.generateBrainKey()
        // A new random UUID string is sent with each create call.
        val registered = endpoint.create(token, UUID.randomUUID().toString())
        // The brain key is cached at INITIAL_EPOCH under the brain id that the endpoint assigned.
        keyStore.installBrainKey(registered.brainId, INITIAL_EPOCH, brainKey)
        // This may generate, rotate or rewrap the organization directory key before the name is
        // encrypted, so the name is always encrypted under the key at its resulting epoch.
        val directoryKey = provisionDirectoryKeyIfNeeded(binding, token)
        val encryptedName =
            crypto.encryptDirectoryName(
                organizationDirectoryKey = directoryKey.key,
                organizationId = binding.organizationId,
                brainId = registered.brainId,
                directoryEpoch = directoryKey.epoch,
                entryVersion = INITIAL_ENTRY_VERSION,
                plaintextName = plaintextName,
            )
        // The uploaded entry repeats the epoch and entry version used for encryption, which
        // decryption later needs to match.
        endpoint.putDirectoryEntry(
            token,
            EncryptedTeamBrainDirectoryEntry(
                brainId = registered.brainId,
                directoryEpoch = directoryKey.epoch,
                entryVersion = INITIAL_ENTRY_VERSION,
                ciphertext = encryptedName.ciphertext,
                ciphertextSha256 = encryptedName.ciphertextSha256,
            ),
        )
        // The display name never reaches a log.
        logger.info("team_brain_created_locally")
        return registered.brainId
    }

    /**
     * Ensures this device holds its organization's directory key, provisioning one
     * when needed, and returns it.
     */
    public suspend fun ensureDirectoryKey(binding: TeamSessionBinding): StoredOrganizationDirectoryKey =
        provisionDirectoryKeyIfNeeded(binding, sessions.controlToken(binding))

    public suspend fun archive(
        binding: TeamSessionBinding,
        brain: TeamBrainSummary,
    ) {
        // Archive, restore and delete differ only in the action string they pass to the lifecycle
        // call.
        lifecycle(binding, brain, "ARCHIVE")
    }

    public suspend fun restore(
        binding: TeamSessionBinding,
        brain: TeamBrainSummary,
    ) {
        lifecycle(binding, brain, "RESTORE")
    }

    public suspend fun delete(
        binding: TeamSessionBinding,
        brain: TeamBrainSummary,
    ) {
        lifecycle(binding, brain, "DELETE")
    }

    /**
     * Changes a member's role on a brain through the team-control endpoint.
     */
    public suspend fun grant(
        binding: TeamSessionBinding,
        brain: TeamBrainSummary,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String? = null,
    ) {
        // All arguments are forwarded unchanged, nulls included. This class neither checks the
        // role nor records it locally.
        val token = sessions.controlToken(binding)
        endpoint.changeRole(
            controlToken = token,
            brainId = brain.brainId,
            targetMemberId = targetMemberId,
            role = role,
            expectedAccessVersion = expectedAccessVersion,
            replacementMemberId = replacementMemberId,
        )
    }

    private suspend fun lifecycle(
        binding: TeamSessionBinding,
        brain: TeamBrainSummary,
        action: String,
    ) {
        val token = sessions.controlToken(binding)
        // The summary's brainAuthorizationVersion is sent with the action, so the caller must pass
        // a summary from a listing.
        endpoint.changeLifecycle(token, brain.brainId, action, brain.brainAuthorizationVersion)
    }

    // Decides among three outcomes. Example: with a stored key at epoch 3, a pending task at epoch
    // 4 causes a fresh key to be generated at epoch 4, a pending task at epoch 3 rewraps the
    // stored key at epoch 3, and no pending task returns the epoch-3 key as is.
    private suspend fun provisionDirectoryKeyIfNeeded(
        binding: TeamSessionBinding,
        token: TeamControlToken,
    ): StoredOrganizationDirectoryKey {
        // The pending task is fetched before the local key is read, so every call makes this
        // request.
        val pending = endpoint.pendingDirectoryKeyTask(token)
        val existing = keyStore.directoryKey(binding.organizationId)
        if (existing == null) {
            // No local key: provision a fresh one for the pending task.
            requireNotNull(pending) { "organization directory key is unavailable" }
            return commitFreshDirectoryKey(binding, token, pending)
        }
        if (pending == null) {
            // Nothing pending: keep the current key.
            return existing
        }
        if (pending.epoch > existing.epoch) {
            // A newer epoch is pending: rotate to a fresh key.
            return commitFreshDirectoryKey(binding, token, pending)
        }
        // Same epoch: wrap the current key for the task's target devices.
        val wraps =
            pending.targets.map { target ->
                OrganizationDirectoryKeyWrap(
                    targetDeviceId = target.deviceId,
                    wrappedKey =
                        crypto.wrapDirectoryKey(
                            organizationDirectoryKey = existing.key,
                            organizationId = binding.organizationId,
                            directoryEpoch = pending.epoch,
                            targetDeviceId = target.deviceId,
                            targetX25519PublicKey = target.x25519PublicKey,
                        ),
                )
            }
        // This branch is reached whenever the pending epoch is not greater than the stored one.
        // The key is committed and stored again under the pending task's epoch.
        endpoint.commitDirectoryKey(token, pending, wraps)
        // The key store is updated only after the commit call returns, so a failed commit leaves
        // the stored epoch as it was.
        keyStore.installDirectoryKey(binding.organizationId, pending.epoch, existing.key)
        return StoredOrganizationDirectoryKey(pending.epoch, existing.key)
    }

    // Generates a new directory key and wraps it for each target device in the task. The key is
    // kept locally only after the endpoint accepts the commit.
    private suspend fun commitFreshDirectoryKey(
        binding: TeamSessionBinding,
        token: TeamControlToken,
        pending: OrganizationDirectoryKeyTask,
    ): StoredOrganizationDirectoryKey {
        // The fresh key replaces any stored key for the organization once it is installed, and
        // names that were encrypted under the earlier key carry their own epoch.
        val fresh = crypto.generateDirectoryKey()
        val wraps =
            pending.targets.map { target ->
                OrganizationDirectoryKeyWrap(
                    targetDeviceId = target.deviceId,
                    wrappedKey =
                        crypto.wrapDirectoryKey(
                            organizationDirectoryKey = fresh,
                            organizationId = binding.organizationId,
                            directoryEpoch = pending.epoch,
                            targetDeviceId = target.deviceId,
                            targetX25519PublicKey = target.x25519PublicKey,
                        ),
                )
            }
        // With an empty target list, the commit is still sent with no wraps.
        endpoint.commitDirectoryKey(token, pending, wraps)
        keyStore.installDirectoryKey(binding.organizationId, pending.epoch, fresh)
        return StoredOrganizationDirectoryKey(pending.epoch, fresh)
    }

    private companion object {
        /**
         * The starting epoch for a new brain's key in the local key store.
         */
        const val INITIAL_EPOCH = 1L
        /**
         * The starting version for a new brain's directory entry, used both for encryption and for
         * the uploaded entry.
         */
        const val INITIAL_ENTRY_VERSION = 1L
        const val SHA_256 = "SHA-256"
    }
}
