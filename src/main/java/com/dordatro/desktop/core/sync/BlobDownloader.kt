/*
 * Fetches a blob's ciphertext through the control-plane client, stages it as a temporary file in
 * tempDir, and decrypts it with AES-GCM into the caller's destination. The steps run in order: get
 * an access token, resolve the download location (which may name a key epoch), fetch the object,
 * then decrypt under the stream and epoch key. The staged ciphertext is deleted whether decryption
 * succeeds or fails.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Downloads and decrypts blob ciphertext objects to a local plaintext path.
 */
class BlobDownloader(
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val tempDir: Path,
    private val logger: Logger,
) {
    private val codec = AesGcmCodec()

    /** Downloads [blobId] and decrypts it to [destination]. */
    suspend fun downloadTo(
        blobId: BlobId,
        stream: SyncStream,
        fallbackEpoch: KeyEpoch,
        role: ContentRole,
        destination: Path,
    ) {
        val token = sessionProvider.accessToken()
        val location = client.blobDownloadUrl(token, blobId.value)
        // Use the server-reported epoch when present, else the fallback epoch.
        val epoch =
            location.keyEpoch?.toLongOrNull()?.let { KeyEpoch(it) } ?: fallbackEpoch
        // The whole ciphertext is held in memory before it is written to disk.
        val ciphertext = client.getObject(token, location.url)

        val cipherPath = tempDir.resolve(blobId.value + ".download.part")
        try {
            withContext(ioDispatcher) {
                Files.write(cipherPath, ciphertext)
                // The associated data binds blob id, stream, epoch, role and format version, so a
                // mismatch in any of them, such as a wrong epoch, fails authentication.
                val aad = ProtocolV1Transcripts.blobAad(blobId, stream, epoch, role, BLOB_FORMAT_VERSION)
                try {
                    codec.decryptFile(keyManager.keyFor(stream, epoch), cipherPath, destination, aad)
                } catch (e: SyncException) {
                    // Rethrown unchanged so its own error code is kept instead of being rewrapped
                    // as DECRYPT_FAILED.
                    throw e
                } catch (e: Exception) {
                    logger.warn("blob_decrypt_failed")
                    throw SyncException(SyncErrorCode.DECRYPT_FAILED, "blob failed authenticated decryption", e)
                }
            }
        } finally {
            // NonCancellable lets the cleanup run even after cancellation, when a plain
            // withContext would throw at once.
            withContext(NonCancellable + ioDispatcher) { Files.deleteIfExists(cipherPath) }
        }
    }

    private companion object {
        /**
         * This value is part of the associated data, so changing it stops existing blobs from
         * decrypting.
         */
        const val BLOB_FORMAT_VERSION = 1
    }
}
