package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.core.network.sync.toDomainEnvelope
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class RemoteDocumentMaterializer(
    private val keyManager: KeyManager,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /**
     * Unknown wire fields are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val codec = AesGcmCodec()

    /**
     * Decrypted envelope that has not yet been applied locally, together with its plaintext.
     */
    private class Parked(
        val serverSeq: Long,
        val envelope: ClientEnvelopeV1,
        val plaintext: ByteArray,
    )

    /**
     * Returns null when the wire form has no domain envelope or no key exists; malformed JSON
     * propagates.
     */
    private fun decryptParked(seq: Long, wireJson: String): Parked? {
        val wire = json.decodeFromString(EnvelopeWireDto.serializer(), wireJson)
        val envelope = wire.toDomainEnvelope() ?: return null
        val key =
            try {
                keyManager.keyFor(envelope.stream, envelope.keyEpoch)
            } catch (_: SyncException) {
                // No key for this stream and epoch; skip the envelope.
                return null
            }
        // The AAD must rebuild exactly what was sealed, so a payload moved to another stream,
        // entity, operation, epoch or version fails to decrypt.
        val aad =
            ProtocolV1Transcripts.resourceAad(
                stream = envelope.stream,
                entityType = envelope.entityType,
                entityId = envelope.entityId,
                operation = envelope.operation,
                keyEpoch = envelope.keyEpoch,
                resourceVersion = envelope.resourceVersion,
            )
        val plaintext = codec.decrypt(key, envelope.payloadCiphertext, aad)
        return Parked(seq, envelope, plaintext)
    }

    /**
     * Materializes one document version. Returns false without applying when the document is
     * tombstoned or the remote version is older than the local one (the envelopes are consumed),
     * or when no document metadata is available (the envelopes are left unconsumed). Returns true
     * once the version has been applied and its envelopes consumed.
     */
    private suspend fun materializeVersion(
        dto: DocumentVersionResourceV1,
        doc: Parked?,
        version: Parked,
    ): Boolean {
        // A tombstoned document is not resurrected; its envelopes are consumed without applying.
        val tombstoned =
            withContext(ioDispatcher) {
                queries
                    .selectEntityState("DOCUMENT", dto.documentId)
                    .executeAsOneOrNull()
                    ?.tombstone
                    ?: false
            }
        if (tombstoned) {
            // The document envelope is optional, so only the parked envelopes actually present are
            // consumed.
            consume(listOfNotNull(doc, version))
            return false
        }
        // The carried HLC for the stale check: the document envelope's if present, otherwise
        // the version's.
        val carriedHlc = (doc ?: version).envelope.hlc
        if (olderThanLocal(dto, carriedHlc)) {
            logger.info("remote_version_older_than_local")
            consume(listOfNotNull(doc, version))
            return false
        }
        // No metadata means returning before consume, so both envelopes stay parked and can be
        // materialized on a later pass.
        val documentMeta = documentMetadata(dto, doc) ?: return false
        // The version envelope's epoch is recorded even when a document envelope is present.
        materializeDocument(documentMeta, dto, version.envelope.keyEpoch)
        consume(listOfNotNull(doc, version))
        return true
    }
}
