/*
 * Turns on personal sync for one workspace. Sync is enabled for the account and for every brain in
 * it. The steps run in order: mark the profile ENABLING, enroll the device and register key scopes
 * with the server, then commit a local baseline of every stream. The mode becomes ENABLED only if
 * that baseline transaction commits. Any exception after the first step resets the mode to
 * LOCAL_ONLY and is rethrown. Every local write goes through withWrite, which holds the database
 * write lock and runs on the IO dispatcher.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.Brain
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.security.SecureRandom
import java.time.Clock
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Enables personal (account + brain) sync from LOCAL_ONLY or ENABLING. */
class EnablePersonalSyncUseCase(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val identityStore: DeviceIdentityStore,
    private val keyManager: KeyManager,
    private val client: KtorSyncClient,
    private val sessionProvider: DeviceSessionProvider,
    private val recorder: SyncMutationRecorder,
    private val clock: Clock,
    private val logger: Logger,
    private val registrar: PersonalDeviceRegistrar,
) {
    /**
     * Returned to the caller on success; brainCount is the number of brains that were registered
     * and baselined.
     */
    data class Result(val syncSpaceId: String, val deviceId: String, val brainCount: Int)

    /**
     * A getter, so the query object is looked up on the database each time it is read rather than
     * captured once.
     */
    private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries
    private val serializer = CanonicalStateSerializer(database, logger)

    /**
     * Reports progress in the order PREPARING, ENROLLING, REGISTERING_KEYS, BASELINE, each on the
     * calling coroutine.
     */
    suspend fun enable(
        deviceDisplayName: String,
        recoveryAcknowledged: Boolean,
        onProgress: (EnablePersonalSyncStep) -> Unit = {},
    ): Result {
        // Both checks throw IllegalArgumentException before any state is touched, so a rejected
        // call leaves the profile unchanged.
        require(deviceDisplayName.isNotBlank()) { "device display name is required" }
        require(recoveryAcknowledged) { "recovery warning must be acknowledged before enabling sync" }
        onProgress(EnablePersonalSyncStep.PREPARING)
        withWrite {
            database.transaction {
                val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId)
                    .executeAsOneOrNull()
                val mode = SyncMode.fromStorage(profile?.mode)
                // ENABLING is accepted as well as LOCAL_ONLY, so a profile left in ENABLING can be
                // enabled again; any other mode throws IllegalStateException inside the
                // transaction and nothing is written.
                check(mode == SyncMode.LOCAL_ONLY || mode == SyncMode.ENABLING) {
                    "personal sync cannot be enabled from $mode"
                }
                globalDatabase.syncProfileQueries.upsertMode(
                    workspaceId = workspaceId,
                    mode = "ENABLING",
                    updatedAt = clock.instant(),
                )
                globalDatabase.syncProfileQueries.setRecoveryAcknowledged(
                    recoveryWarningAcknowledgedAt = clock.instant(),
                    updatedAt = clock.instant(),
                    workspaceId = workspaceId,
                )
            }
        }
        // Catching Exception also catches coroutine CancellationException, so a cancelled
        // enablement reverts to LOCAL_ONLY too.
        try {
            return runEnablement(deviceDisplayName, onProgress)
        } catch (e: Exception) {
            // The revert is a single upsert and is not wrapped in a transaction.
            withWrite {
                globalDatabase.syncProfileQueries.upsertMode(
                    workspaceId = workspaceId,
                    mode = "LOCAL_ONLY",
                    updatedAt = clock.instant(),
                )
            }
            // Only the exception's class name is logged, not its message.
            logger.warn("sync_enable_failed", "step" to e::class.java.simpleName)
            throw e
        }
    }

    private suspend fun runEnablement(
        deviceDisplayName: String,
        onProgress: (EnablePersonalSyncStep) -> Unit,
    ): Result {
        onProgress(EnablePersonalSyncStep.ENROLLING)
        // Device registration comes before the token lookups, which may depend on the session it
        // creates.
        val enrollment = registrar.registerForAccount(deviceDisplayName)
        val accessToken = sessionProvider.accessToken()
        client.enableAccountSync(accessToken)
        val identity = identityStore.ensureIdentity()

        onProgress(EnablePersonalSyncStep.REGISTERING_KEYS)
        // A fresh token is fetched for the key calls rather than reusing the one from
        // enableAccountSync.
        val accessTokenForKeys = sessionProvider.accessToken()
        // The server decides the account epoch; the local key is then made to match it.
        val accountKeyEpoch = client.registerAccountScope(accessTokenForKeys).epoch.toLong()
        installKeyIfMissing(SyncStream.AccountPrivate, accountKeyEpoch)
        // Brains are read outside the write lock; a brain added after this point is not registered
        // or baselined by this call.
        val brains = withContext(ioDispatcher) { database.brainQueries.selectBrainsForWorkspace().executeAsList() }
        for (brain in brains) {
            // Each brain gets its own key stream at the epoch the server reports as current.
            val response = client.registerBrain(accessTokenForKeys, brain.id)
            installKeyIfMissing(SyncStream.Brain(BrainId(brain.id)), response.currentEpoch.toLong())
        }

        onProgress(EnablePersonalSyncStep.BASELINE)
        val resourcesWritten = commitBaselineAndEnable(brains)
        logger.info("sync_enabled", "brains" to brains.size, "baselineResources" to resourcesWritten)
        return Result(
            syncSpaceId = enrollment.syncSpaceId,
            deviceId = identity.deviceId.value,
            brainCount = brains.size,
        )
    }

    /**
     * All baseline writes and the switch to ENABLED share one transaction under the write lock, so
     * a failure leaves no partial baseline and the mode stays ENABLING until the outer catch
     * resets it.
     */
    private suspend fun commitBaselineAndEnable(brains: List<Brain>): Int = withWrite {
        database.transactionWithResult {
            // Streams are processed brain by brain, then AccountPrivate last.
            val streams = brains.map { SyncStream.Brain(BrainId(it.id)) as SyncStream } +
                SyncStream.AccountPrivate

            // Leaf-path writes only: the write lock is already held by withWrite().
            val resources = streams.sumOf { stream ->
                // Versions may still have null durable blob IDs. Mint them before the
                // baseline is recorded so that blob registration and snapshot contents
                // reference the same IDs. Versions that already have both IDs are left
                // untouched, so this is idempotent.
                if (stream is SyncStream.Brain) mintMissingBlobIds(stream.brainId)
                recordBaseline(stream)
            }

            // Runs after every stream's baseline has been recorded in this transaction.
            queries.markLocalChangesCoveredForWorkspace()

            globalDatabase.syncProfileQueries.upsertMode(
                workspaceId = workspaceId,
                mode = "ENABLED",
                updatedAt = clock.instant(),
            )
            // The total count of UPSERT resources recorded across all streams.
            resources
        }
    }

    // recordInCurrentTransaction is used (no nested transaction) because this is
    // only ever called from inside the outer database.transactionWithResult block,
    // with the write lock acquired by withWrite.
    private fun recordBaseline(stream: SyncStream): Int {
        val snapshot = serializer.serializeStream(stream)
        // Only UPSERT entries become mutations; any other operation in the snapshot is skipped and
        // not counted.
        val upserts = snapshot.resources.filter { it.operation == SyncOperation.UPSERT.code }
        for (resource in upserts) {
            // An entity type code with no matching enum entry makes first throw, which rolls back
            // the whole baseline transaction.
            val entityType = SyncEntityType.entries.first { it.code == resource.entityType }
            // Payloads are URL-safe Base64 in the snapshot and are stored as raw bytes in the
            // mutation.
            val payload = Base64.getUrlDecoder().decode(resource.payload)
            // Document versions reference their source and canonical-text blobs.
            val blobIds = if (entityType == SyncEntityType.DOCUMENT_VERSION) {
                // The payload is decoded only to read the two blob IDs the mutation must wait on.
                val doc = DocumentVersionResourceV1.decode(payload)
                listOf(BlobId(doc.sourceBlobId), BlobId(doc.canonicalTextBlobId))
            } else {
                emptyList()
            }
            recorder.recordInCurrentTransaction(
                LocalSyncMutation(
                    entityType = entityType,
                    entityId = resource.entityId,
                    operation = SyncOperation.UPSERT,
                    stream = stream,
                    resourceVersion = resource.resourceVersion,
                    payload = payload,
                    dependsOnBlobIds = blobIds,
                ),
            )
        }
        return upserts.size
    }

    private fun mintMissingBlobIds(brainId: BrainId) {
        val docQueries = database.documentQueries
        // Only each document's latest version is considered; documents with a null
        // latest_version_id are skipped.
        val versions = docQueries.selectDocumentsForBrain(brainId.value).executeAsList()
            .mapNotNull { it.latest_version_id }
            .map { versionId -> docQueries.selectVersionById(versionId).executeAsOne() }
        for (version in versions) {
            if (version.source_blob_id != null && version.canonical_text_blob_id != null) continue
            // An existing ID is kept and only the null one is filled. For example, a version with
            // a source ID but no canonical-text ID keeps the source ID and gets one random new ID.
            docQueries.setVersionBlobIds(
                source_blob_id = version.source_blob_id ?: BlobId.random().value,
                canonical_text_blob_id = version.canonical_text_blob_id ?: BlobId.random().value,
                id = version.id,
            )
        }
    }

    /**
     * If we already hold a key at [epoch], install it as CURRENT without
     * generating a new one. Otherwise generate a fresh key at [epoch].
     */
    private fun installKeyIfMissing(stream: SyncStream, epoch: Long) {
        val target = KeyEpoch(epoch)
        // The KEY_WRAP_MISSING error code means no key exists at this epoch; any other
        // SyncException propagates.
        val hasKey = try {
            // The fetched bytes are only used to test that the key exists, so the array is zeroed
            // at once.
            keyManager.keyFor(stream, target).fill(0)
            true
        } catch (e: SyncException) {
            if (e.code == SyncErrorCode.KEY_WRAP_MISSING) false else throw e
        }
        if (hasKey) {
            // If the key exists and is already current, nothing is written.
            if (keyManager.currentEpoch(stream) == target) return
            // Fetched again because the probe's array was zeroed; this copy is also zeroed after
            // installing.
            val existing = keyManager.keyFor(stream, target)
            keyManager.installKey(stream, target, existing, current = true)
            existing.fill(0)
            logger.info("sync_key_epoch_made_current", "epoch" to epoch)
            return
        }
        // A new 32-byte key from SecureRandom, installed as current and then wiped from this
        // array.
        val fresh = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        keyManager.installKey(stream, target, fresh, current = true)
        fresh.fill(0)
    }

    /**
     * The write lock is taken first and the block then runs on the IO dispatcher while the lock is
     * held.
     */
    private suspend fun <T> withWrite(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) { block() }
    }

    private companion object {
        /**
         * Key length in bytes for newly generated stream keys.
         */
        const val KEY_BYTES = 32
    }
}
