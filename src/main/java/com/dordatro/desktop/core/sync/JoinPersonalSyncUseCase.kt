/*
 * Joins this device to Personal Sync in two calls. begin moves the workspace's global sync profile
 * to ENABLING, registers the device, opens an account enrollment with the control plane and
 * derives SAS words from the device keys and the server nonce. complete fetches this device's key
 * wraps, unwraps and installs each one through KeyManager, then marks the profile ENABLED once the
 * server acknowledges them. complete fails if no device identity exists, and a successful begin
 * always leaves one. Every local write goes through withWrite, and currentState lets the UI poll
 * the enrollment between the two calls.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.crypto.Sas
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.time.Clock
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Joins Personal Sync from this already-signed-in account once the user
 * has acknowledged the recovery warning. The SAS words are derived from
 * the enrollment nonce handed out by the backend.
 */
class JoinPersonalSyncUseCase
    /**
     * workspaceId selects the profile row in the global database that every read and write here
     * uses.
     */
    constructor(
        private val database: WorkspaceDatabase,
        private val globalDatabase: GlobalDatabase,
        private val workspaceId: String,
        private val writeLock: DatabaseWriteLock,
        private val ioDispatcher: CoroutineDispatcher,
        private val identityStore: DeviceIdentityStore,
        private val keyManager: KeyManager,
        private val client: KtorControlPlaneClient,
        private val sessionProvider: DeviceSessionProvider,
        private val clock: Clock,
        private val logger: Logger,
        private val registrar: PersonalDeviceRegistrar,
    ) {
        private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries

        /** Result of starting the join, as the UI needs it. */
        sealed interface Start

        /** The enrollment is pending; [sasWords] are shown for verification. */
        data class Started(
            val enrollmentId: String,
            val syncSpaceId: String,
            val sasWords: List<String>,
            val expiresAt: String,
        ) : Start

        /** This device is already a trusted member of the sync space. */
        data class AlreadyTrusted(
            val syncSpaceId: String,
        ) : Start

        /** Outcome of a completed join. */
        data class Joined(
            val syncSpaceId: String,
            val deviceId: String,
            val installedKeys: Int,
        )

        /**
         * Begins enrollment from the signed-in account: registers this
         * device, starts the account-enrollment ceremony and derives the
         * SAS words from the backend-stored nonce.
         *
         * @param recoveryAcknowledged explicit acknowledgement the user saw
         * the recovery-code warning.
         */
        suspend fun begin(
            deviceDisplayName: String,
            recoveryAcknowledged: Boolean,
        ): Start {
            /**
             * Both preconditions throw IllegalArgumentException before any state is touched, so a
             * rejected call leaves the profile unchanged.
             */
            require(deviceDisplayName.isNotBlank()) { "device display name is required" }
            require(recoveryAcknowledged) { "recovery warning must be acknowledged before joining sync" }
            /**
             * The mode check and the two writes run under the write lock, so no other writer can
             * change the mode between the read and the upsert.
             */
            withWrite {
                database.transaction {
                    val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
                    val mode = SyncMode.fromStorage(profile?.mode)
                    // ENABLING is accepted as well as LOCAL_ONLY, so begin can run again after an
                    // earlier begin stopped partway. Any other mode throws IllegalStateException.
                    check(mode == SyncMode.LOCAL_ONLY || mode == SyncMode.ENABLING) {
                        "personal sync cannot be joined from $mode"
                    }
                    // Move to ENABLING before the ceremony starts.
                    globalDatabase.syncProfileQueries.upsertMode(
                        workspaceId,
                        "ENABLING",
                        clock.instant(),
                    )
                    // The acknowledgement timestamp stays recorded even if the enrollment below
                    // fails, because the failure path resets only the mode.
                    globalDatabase.syncProfileQueries.setRecoveryAcknowledged(
                        clock.instant(),
                        clock.instant(),
                        workspaceId,
                    )
                }
            }
            /**
             * A returned AlreadyTrusted leaves the mode at ENABLING. Any exception, whether from
             * registration, the network, nonce decoding or the checks, resets the mode to
             * LOCAL_ONLY and is then rethrown unchanged.
             */
            try {
                return beginEnrollment(deviceDisplayName)
            } catch (exception: Exception) {
                // Step back to LOCAL_ONLY so a fresh begin can retry.
                withWrite { globalDatabase.syncProfileQueries.upsertMode(workspaceId, "LOCAL_ONLY", clock.instant()) }
                logger.warn(
                    "sync_join_begin_failed",
                    "cause" to exception.javaClass.simpleName,
                )
                throw exception
            }
        }

        // The order matters. Registration must come first, because the identity read next, the SAS
        // transcript and the participation row all depend on it.
        private suspend fun beginEnrollment(deviceDisplayName: String): Start {
            val registration = registrar.registerForAccount(deviceDisplayName)
            val identity =
                checkNotNull(identityStore.current()) {
                    "registration left no device identity"
                }
            val accessToken = sessionProvider.accessToken()
            val begun = client.beginAccountEnrollment(accessToken)
            // A TRUSTED status returns before any enrollment id or nonce is required, and before a
            // participation row is written.
            if (begun.status == TRUSTED) {
                logger.info("sync_join_already_trusted")
                return AlreadyTrusted(begun.syncSpaceId)
            }
            val enrollmentId =
                checkNotNull(begun.enrollmentId) {
                    "pending join without an enrollment id"
                }
            // The nonce arrives as base64url text. A malformed value makes the decoder throw
            // IllegalArgumentException, which begin's handler turns into a reset to LOCAL_ONLY.
            val nonce =
                checkNotNull(begun.nonce) {
                    "pending join without a nonce"
                }
            // The SAS transcript binds the device keys to the server's nonce.
            val transcript =
                ProtocolV1Transcripts.enrollmentVerify(
                    newDeviceId = identity.deviceId,
                    newX25519Public = identity.x25519PublicKey,
                    newEd25519Public = identity.ed25519PublicKey,
                    enrollmentNonce = Base64.getUrlDecoder().decode(nonce),
                )
            // The words come from the transcript built above, so they are tied to this device's
            // public keys and to this enrollment's nonce.
            val words = Sas.deriveWords(transcript)
            // Record the pending participation for this sync space.
            withWrite {
                // The participation row is written as PENDING before verifyEnrollment. If that
                // call then throws, begin's handler resets only the mode and leaves this row in
                // place.
                globalDatabase.syncProfileQueries.upsertParticipation(
                    workspaceId,
                    "ENABLING",
                    registration.syncSpaceId,
                    registration.personalIdentityId,
                    "PENDING",
                    clock.instant(),
                )
            }
            client.verifyEnrollment(enrollmentId)
            logger.info("sync_join_begun")
            // When the backend omits an expiry, expiresAt is the empty string rather than null.
            return Started(
                enrollmentId = enrollmentId,
                syncSpaceId = registration.syncSpaceId,
                sasWords = words,
                expiresAt = begun.expiresAt ?: "",
            )
        }

        /** Reads the enrollment's current state. */
        suspend fun currentState(enrollmentId: String): String = client.readEnrollment(enrollmentId).state

        /**
         * Fetches this device's key wraps, unwraps and installs each key,
         * acknowledges the wraps and marks sync as enabled locally.
         */
        suspend fun complete(): Joined {
            val identity =
                checkNotNull(identityStore.current()) {
                    "no device identity; call begin first"
                }
            val accessToken = sessionProvider.accessToken()
            val scopes = client.listKeyScopes(accessToken).scopes
            // Only current scopes are kept, as (kind, id, epoch) triples. For example, if BRAIN b1
            // lists epoch 3 as current, a wrap for b1 at epoch 2 finds no match and is installed
            // with current set to false.
            val currentByScope =
                scopes
                    .filter { it.isCurrent }
                    .map { Triple(it.scopeKind, it.scopeId, it.epoch) }
                    .toSet()

            val wraps = client.listKeyWraps(accessToken).wraps
            for (wrap in wraps) {
                // valueOf throws on an unknown scope kind. That ends the loop with earlier keys
                // already installed, and the wraps are never acknowledged.
                val scope = KeyScope.valueOf(wrap.scopeKind)
                val epoch = KeyEpoch(wrap.epoch.toLong())
                // The unwrap context binds scope, scope id, epoch and this device's id, so an
                // envelope only unwraps under the exact values it was wrapped for.
                val context = ProtocolV1Transcripts.keyWrapContext(scope, wrap.scopeId, epoch, identity.deviceId)
                val envelope = Base64.getUrlDecoder().decode(wrap.wrappedKey)
                val rawKey = identityStore.unwrapKey(envelope, context)
                // Every unwrapped key must be exactly RAW_KEY_BYTES long. Any other length aborts
                // complete with KEY_WRAP_MISSING before that key is installed.
                if (rawKey.size != RAW_KEY_BYTES) {
                    throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "wrap unwrapped to unexpected size")
                }
                val stream: SyncStream =
                    when (scope) {
                        KeyScope.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
                        KeyScope.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(wrap.scopeId))
                        KeyScope.BRAIN -> SyncStream.Brain(BrainId(wrap.scopeId))
                    }
                // The plaintext key is zero-filled only after installKey returns, so KeyManager
                // receives the bytes intact.
                keyManager.installKey(
                    stream,
                    epoch,
                    rawKey,
                    current = Triple(wrap.scopeKind, wrap.scopeId, wrap.epoch) in currentByScope,
                )
                // Wipe the local plaintext key.
                rawKey.fill(0)
            }
            // Acknowledging the fetched wraps activates the device.
            val ackResult = client.ackKeyWraps(accessToken)
            // A state other than ACTIVE throws after the keys are already installed, and the local
            // profile is not moved to ENABLED.
            check(ackResult.state == "ACTIVE") {
                "acknowledgement did not activate the device"
            }
            // Mirror the completed enrollment locally.
            withWrite {
                // Mode and authorization state are written in one locked block, so readers holding
                // the lock never see ENABLED without ALLOWED.
                globalDatabase.syncProfileQueries.upsertMode(workspaceId, "ENABLED", clock.instant())
                globalDatabase.syncProfileQueries.setAuthorizationState(
                    "ALLOWED",
                    clock.instant(),
                    workspaceId,
                )
            }
            // The count is the number of wraps fetched. It equals the number installed, because
            // any failure in the loop throws before this line.
            logger.info("sync_join_completed", "installedKeys" to wraps.size)
            // sync_space_id comes from the profile row that upsertParticipation filled during
            // begin. executeAsOne throws if the row is missing, and checkNotNull throws if the id
            // is null.
            return Joined(
                syncSpaceId = checkNotNull(globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOne().sync_space_id),
                deviceId = identity.deviceId.value,
                installedKeys = wraps.size,
            )
        }

        // The lock is taken first, then the block runs on the IO dispatcher. The block is a plain
        // function, so it cannot suspend while holding the lock.
        private suspend fun <T> withWrite(block: () -> T): T =
            writeLock.withWriteLock {
                withContext(ioDispatcher) {
                    block()
                }
            }

        companion object {
            /**
             * begin compares the backend's enrollment status against this value to detect a device
             * that is already trusted.
             */
            private const val TRUSTED = "TRUSTED"

            /** Length in bytes of an unwrapped raw key. */
            const val RAW_KEY_BYTES = 32
        }
    }
