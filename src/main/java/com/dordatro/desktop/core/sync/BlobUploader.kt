/*
 * Moves the encrypted blob dependencies of blocked outbox rows to the server, then releases those
 * rows for sync. uploadOnce checks the sync mode and reads one batch of blocked rows. If a
 * provisioner is set, it gets keys for brain streams that have none. planRow then maps each row's
 * dependency ids to content roles, and uploadBlob carries each blob from a PENDING transfer record
 * to UPLOADED. The blob-transfer table is the state shared across passes: blobs already marked
 * UPLOADED are skipped, so a retry resumes where the last pass stopped. Every database write goes
 * through withWrite.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.BlobCommitRequestDto
import com.dordatro.desktop.core.network.sync.BlobReserveRequestDto
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.Sync_outbox
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Uploads the blobs a blocked `DOCUMENT_VERSION` outbox row depends on.
 *
 * For each `BLOCKED_DEPENDENCY` outbox row of the workspace: encrypt each
 * declared blob with an AAD bound to `(blobId, stream, epoch, role, format)`
 * → reserve → presigned PUT → commit → reference → mark UPLOADED. Only when
 * every blob is UPLOADED is the row flipped to `READY`. A failure leaves the
 * row `BLOCKED_DEPENDENCY` and returns a named code; a blob over the size
 * limit marks its row `TOO_LARGE_TO_SYNC` and processing continues.
 */
class BlobUploader(
  internal val database: WorkspaceDatabase,
  private val globalDatabase: GlobalDatabase,
  private val workspaceId: String,
  private val writeLock: DatabaseWriteLock,
  private val ioDispatcher: CoroutineDispatcher,
  private val keyManager: KeyManager,
  private val sessionProvider: SyncSessionProvider,
  private val client: KtorControlPlaneClient,
  internal val fileStore: ImportedFileStore,
  internal val tempDir: Path,
  private val clock: Clock,
  private val logger: Logger,
  // Null → brain keys are not provisioned before uploading.
  private val brainKeyProvisioner: BrainKeyProvisioner? = null,
  // Client-side limit on the encrypted blob size (100 MiB by default).
  private val maxBlobBytes: Long = 104_857_600L,
) {
  /**
   * Result of one pass; Idle means sync is not ENABLED or no row is blocked.
   */
  sealed interface Outcome {
    data object Idle : Outcome

    /**
     * Both counts can be zero, for example when every blocked row fails planning and is skipped.
     */
    data class Uploaded(val blobs: Int, val unblockedRows: Int) : Outcome

    data class Failed(val code: SyncErrorCode) : Outcome
  }

  private class BlobPlan(val blobId: String, val role: ContentRole)

  /**
   * The stream is always built as a brain stream from the row's stream_id.
   */
  private class RowPlan(
    val stream: SyncStream.Brain,
    val version: DocumentVersionResourceV1,
    val blobs: List<BlobPlan>,
  )

  // `transient` plaintext files are temporary copies and are deleted after the upload attempt.
  internal class PlaintextSource(val path: Path, val transient: Boolean)

  private val codec = AesGcmCodec()
  /**
   * URL-safe, unpadded Base64 of the ciphertext SHA-256; a 32-byte digest becomes 43 characters,
   * used for the PUT, the commit and the local record.
   */
  private val base64 = Base64.getUrlEncoder().withoutPadding()
  /**
   * A getter, so the queries object is read from the database on each access.
   */
  private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries

  /**
   * @return counts for the wake log; failures return named codes.
   */
  suspend fun uploadOnce(): Outcome {
    // Any stored mode that does not resolve to ENABLED, including a missing profile row, ends the
    // pass as Idle.
    val mode = withContext(ioDispatcher) {
      SyncMode.fromStorage(globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()?.mode)
    }
    if (mode != SyncMode.ENABLED) return Outcome.Idle
    val blocked = withContext(ioDispatcher) {
      // At most BATCH_ROWS (8) rows per pass; the remaining blocked rows wait for later passes.
      queries.selectOutboxByStatus("BLOCKED_DEPENDENCY", BATCH_ROWS).executeAsList()
    }
    if (blocked.isEmpty()) return Outcome.Idle
    // distinct ensures one provision call per stream: three blocked rows on the same brain with no
    // current epoch trigger one call.
    brainKeyProvisioner?.let {
      try {
        blocked.filter { row -> row.stream_kind == "BRAIN" }.map { row -> row.stream_id }.distinct().map { id ->
          SyncStream.Brain(
            BrainId(id)
          )
        }.filter { stream -> keyManager.currentEpoch(stream) == null }.forEach { stream ->
          it.provision(stream)
        }
      } catch (e: SyncException) {
        // Without a current key the blobs cannot be encrypted; the rows stay BLOCKED.
        logger.warn("brain_key_provision_failed", "code" to e.code.name)
        // A provisioning failure ends the pass before any blob is uploaded.
        return Outcome.Failed(e.code)
      }
    }
    var uploaded = 0
    var unblocked = 0
    for (row in blocked) {
      // A row that cannot be planned keeps its status and is retried on every later pass.
      val plan = planRow(row) ?: continue
      try {
        for (blob in plan.blobs) {
          // Blobs already UPLOADED are neither re-sent nor counted, so a row blocked by an earlier
          // partial failure only uploads what is missing.
          if (isUploaded(blob.blobId)) continue
          uploadBlob(row, plan, blob)
          uploaded++
        }
      } catch (e: SyncException) {
        if (e.code == SyncErrorCode.BLOB_TOO_LARGE) {
          // A blob over the size limit can never sync: mark the row instead of
          // leaving it blocked, and go on with the other rows.
          withWrite { queries.updateOutboxStatus("TOO_LARGE_TO_SYNC", row.local_seq) }
          logger.warn("blob_too_large", "versionId" to plan.version.versionId)
          continue
        }
        // Any other failure leaves the row BLOCKED and ends this pass with a named code.
        logger.warn("blob_upload_failed", "code" to e.code.name)
        // Exceptions other than SyncException are not caught here and leave uploadOnce directly.
        return Outcome.Failed(e.code)
      }
      // Reached only when every dependency is uploaded; a row with an empty dependency list goes
      // straight to READY.
      withWrite { queries.updateOutboxStatus("READY", row.local_seq) }
      unblocked++
    }
    if (uploaded + unblocked > 0) {
      logger.info("blobs_uploaded", "blobs" to uploaded, "unblocked" to unblocked)
    }
    return Outcome.Uploaded(uploaded, unblocked)
  }

  private fun planRow(row: Sync_outbox): RowPlan? {
    if (row.entity_type != "DOCUMENT_VERSION") {
      logger.warn("blob_dependency_unsupported", "entityType" to row.entity_type)
      return null
    }
    val version = DocumentVersionResourceV1.decode(row.payload)
    // A null or blank column yields no dependencies, and empty entries are dropped: "a,,b" gives a
    // and b.
    val dependencies = (row.depends_on_blob_ids ?: "").split(",").filter { !it.isBlank() }
    val blobs = dependencies.map { blobId ->
      val role = when (blobId) {
        version.sourceBlobId -> ContentRole.ORIGINAL_SOURCE
        version.canonicalTextBlobId -> ContentRole.CANONICAL_TEXT
        else -> {
          logger.warn("blob_dependency_unknown")
          // Non-local return: one unrecognised id abandons the whole row's plan, not just that
          // blob.
          return null
        }
      }
      BlobPlan(blobId, role)
    }
    return RowPlan(SyncStream.Brain(BrainId(row.stream_id)), version, blobs)
  }

  private fun isUploaded(blobId: String): Boolean =
    queries.selectBlobTransfer(blobId).executeAsOneOrNull()?.state == STATE_UPLOADED

  private suspend fun uploadBlob(row: Sync_outbox, plan: RowPlan, blob: BlobPlan) {
    val stream = plan.stream
    // Read again per blob, so a stream still without an epoch after provisioning fails with
    // KEY_WRAP_MISSING and ends the pass.
    val epoch = keyManager.currentEpoch(stream)
      ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no current key for blob stream")
    // The transfer is recorded as PENDING with its epoch and role before the plaintext is resolved
    // or encrypted.
    withWrite {
      queries.upsertBlobTransfer(
        blob.blobId,
        "UPLOAD",
        STATE_PENDING,
        stream.kind.name,
        row.stream_id,
        epoch.value,
        blob.role.name,
        clock.instant(),
      )
    }
    // Resolved outside the try, so a failure here neither bumps attempts nor runs the cleanup
    // below.
    val plaintext = withContext(ioDispatcher) { resolvePlaintext(blob.role, plan.version) }
    val cipherPath = tempDir.resolve("${blob.blobId}.cipher.part")
    try {
      // GCM authenticates this AAD, so decrypting with any different blob id, stream, epoch, role
      // or format version fails.
      val aad = ProtocolV1Transcripts.blobAad(BlobId(blob.blobId), stream, epoch, blob.role, BLOB_FORMAT_VERSION)
      val encrypted = withContext(ioDispatcher) {
        codec.encryptFile(keyManager.keyFor(stream, epoch), plaintext.path, cipherPath, aad)
      }
      val sha = base64.encodeToString(encrypted.ciphertextSha256)
      // The limit applies to ciphertext size, and only strictly larger files are rejected: exactly
      // 104,857,600 bytes passes. The temp file is still removed in finally.
      if (encrypted.ciphertextSize > maxBlobBytes) {
        throw SyncException(SyncErrorCode.BLOB_TOO_LARGE, "encrypted file over the sync size limit")
      }
      // One token serves reserve, upload URL, PUT, commit and reference, which run in that order.
      val token = sessionProvider.accessToken()
      client.reserveBlob(
        token,
        BlobReserveRequestDto(
          blob.blobId,
          stream.kind.name,
          row.stream_id,
          epoch.value.toString(),
          blob.role.name,
        ),
      )
      val url = client.blobUploadUrl(token, blob.blobId).url
      withContext(ioDispatcher) {
        client.putObjectFile(token, url, cipherPath, sha)
      }
      client.commitBlob(token, blob.blobId, BlobCommitRequestDto(sha, encrypted.ciphertextSize.toString()))
      client.referenceBlob(token, blob.blobId)
      withWrite {
        // Only after the reference call succeeds is the blob marked UPLOADED locally, so a failure
        // at any earlier step leaves it to be fully retried.
        queries.markBlobTransferUploaded(sha, encrypted.ciphertextSize, clock.instant(), blob.blobId)
      }
    } catch (e: Exception) {
      // The attempt is counted and the original exception rethrown, so uploadOnce still sees its
      // error code.
      withWrite { queries.bumpBlobTransferAttempts(clock.instant(), blob.blobId) }
      throw e
    } finally {
      // NonCancellable lets the temp files be deleted even when the coroutine is being cancelled;
      // the plaintext is kept unless it is a transient copy.
      withContext(NonCancellable + ioDispatcher) {
        Files.deleteIfExists(cipherPath)
        if (plaintext.transient) Files.deleteIfExists(plaintext.path)
      }
    }
  }

  /**
   * Every write takes the shared database write lock first, then runs on the IO dispatcher.
   */
  private suspend fun <T> withWrite(block: () -> T): T =
    writeLock.withWriteLock { withContext(ioDispatcher) { block() } }

  private companion object {
    const val BATCH_ROWS = 8L
    const val BLOB_FORMAT_VERSION = 1
    const val STATE_PENDING = "PENDING"
    const val STATE_UPLOADED = "UPLOADED"
  }
}
