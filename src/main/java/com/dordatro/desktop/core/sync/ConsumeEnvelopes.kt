/*
 * Applies parked envelopes inside one database transaction. Each envelope is recorded as applied
 * and then removed from the pending queue. Entity state is replaced only when the envelope's HLC
 * is newer than the stored one and the entity is not tombstoned.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.wireStreamId

internal fun RemoteDocumentMaterializer.consumeEnvelopes(envelopes: List<RemoteDocumentMaterializer.Parked>) {
    database.transaction {
        envelopes.forEach { item ->
            queries.insertAppliedEntry(
                author_device_id = item.envelope.authorDeviceId.value,
                local_seq = item.envelope.localSeq,
                server_seq = item.serverSeq,
            )
            val current = queries.selectEntityState(item.envelope.entityType.name, item.envelope.entityId).executeAsOneOrNull()
            val currentHlc = current?.let { hlcOf(it.hlc_wall_millis, it.hlc_logical, it.hlc_device_id) }
            // The !! is reached only when current is non-null, because of the short-circuit. An
            // equal HLC is not newer, so the stored state is kept.
            val newer = current == null || item.envelope.hlc > currentHlc!!
            // A tombstoned entity is never revived here, even by a newer envelope; the upsert
            // always writes tombstone false.
            if (current?.tombstone != true && newer) {
                queries.upsertEntityState(
                    entity_type = item.envelope.entityType.name,
                    entity_id = item.envelope.entityId,
                    hlc_wall_millis = item.envelope.hlc.wallMillis,
                    hlc_logical = item.envelope.hlc.logical,
                    hlc_device_id = item.envelope.hlc.deviceId.value,
                    tombstone = false,
                    stream_id = item.envelope.stream.wireStreamId,
                )
            }
            // Runs whether or not state changed, so a stale envelope still leaves the pending
            // queue.
            queries.deletePendingEnvelope(item.serverSeq)
        }
    }
}
