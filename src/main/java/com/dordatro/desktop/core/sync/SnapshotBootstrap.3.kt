package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SnapshotDescriptorDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.core.sync.dto.SnapshotContentV1

/**
 * Downloads, decrypts and validates a snapshot, then stages its documents.
 */
class SnapshotBootstrap(
    private val keyManager: KeyManager,
    private val materializer: RemoteDocumentMaterializer,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val codec: AesGcmCodec,
) {
    private companion object

    private suspend fun prepareSnapshot(
        spaceId: String,
        dto: SnapshotDescriptorDto,
        stream: SyncStream,
        batchId: String,
    ): PreparedSnapshot {
        // Version limits are checked before any network call, so an unsupported snapshot is never
        // downloaded.
        if (dto.protocolVersion > 1 || dto.snapshotVersion > 1) {
            throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "snapshot requires a newer client (Update required)")
        }
        verifyDescriptor(spaceId, stream, dto)
        val keyEpoch = KeyEpoch(dto.keyEpoch.toLong())
        val session = sessionProvider.accessToken()
        val ticket = client.blobDownloadUrl(session, dto.snapshotBlobId)
        val ciphertext = client.getObject(session, ticket.url)
        verifyCiphertext(dto, ciphertext)
        // The AAD binds the ciphertext to this blob id, stream, epoch and snapshot role. A blob
        // reused under any other combination fails authenticated decryption.
        val aad = ProtocolV1Transcripts.blobAad(
            BlobId(dto.snapshotBlobId),
            stream,
            keyEpoch,
            ContentRole.SNAPSHOT,
            1,
        )
        // SyncException is rethrown unchanged so a key lookup failure keeps its own code. Any
        // other exception becomes DECRYPT_FAILED, which covers a wrong key, tampered bytes and
        // mismatched AAD alike.
        val plaintext = try {
            codec.decrypt(keyManager.keyFor(stream, keyEpoch), ciphertext, aad)
        } catch (error: SyncException) {
            throw error
        } catch (error: Exception) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "snapshot failed authenticated decryption", error)
        }
        val content = SnapshotContentV1.decode(plaintext)
        // A newer format is reported as PROTOCOL_TOO_NEW before the require below. Otherwise it
        // would surface as a plain invalid-content error instead of an update prompt.
        if (content.formatVersion > 1) {
            throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "snapshot content requires a newer client")
        }
        require(content.formatVersion == 1) { "invalid snapshot content version" }
        require(dto.resourceCount.toLong() == content.resources.size.toLong()) { "snapshot resource count mismatch" }
        // Uniqueness is per type and id pair. This also means no later DOCUMENT entry overwrites
        // an earlier one in documents.
        require(content.resources.map { it.entityType to it.entityId }.distinct().size == content.resources.size) {
            "snapshot contains duplicate resources"
        }
        content.resources.forEach { requireCanonicalUuid(it.entityId, "snapshot entity") }
        val resources = content.resources.map { decodeResource(stream, it) }
        val documents = linkedMapOf<String, DocumentResourceV1>()
        val versions = mutableListOf<DocumentVersionResourceV1>()
        resources.forEach { resource ->
            when (resource.type) {
                SyncEntityType.DOCUMENT -> if (resource.payload != null) {
                    val document = resource.payload as DocumentResourceV1
                    documents[document.documentId] = document
                }
                SyncEntityType.DOCUMENT_VERSION -> if (resource.payload != null) {
                    versions += resource.payload as DocumentVersionResourceV1
                }
                else -> Unit
            }
        }
        val staged = mutableListOf<RemoteDocumentMaterializer.SnapshotDocumentStage>()
        // If any stage fails, every earlier stage is cleaned before rethrowing. The failing call
        // added nothing to staged, so it gets no cleanup here.
        try {
            // Every version needs its document. Documents without any version are never staged.
            versions.forEach { version ->
                val document = documents[version.documentId] ?: throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "snapshot version lacks document metadata",
                )
                staged += materializer.stageSnapshotDocument(document, version, batchId)
            }
        } catch (error: Exception) {
            // Undo the documents staged before the failure.
            staged.forEach { materializer.cleanSnapshotStage(it) }
            throw error
        }
        return PreparedSnapshot(stream, content, resources, staged, dto.manifestBlobIds.toSet())
    }
}
