package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.network.sync.PulledEntryDto

/**
 * Shape-only rendering of a pulled entry.
 *
 * Built from the server sequence, entity type, operation, key epoch, stream
 * kind and a short prefix of the authoring device id; the envelope payload is
 * never part of it.
 */
internal fun PulledEntryDto.shape(): String {
    // Unknown entity or operation codes fall back to the raw code, so the shape still renders.
    val entity = SyncEntityType.fromCode(envelope.entityType)
        ?.name ?: "${envelope.entityType}"
    val op = SyncOperation.fromCode(envelope.operation)
        ?.name ?: "${envelope.operation}"
    // take(8) returns the whole id when it is shorter than eight characters.
    val author = envelope.authorDeviceId.take(8)
    return "$serverSeq:$entity:$op:e${envelope.keyEpoch}:s${envelope.streamKind}:$author"
}

private const val PAGE_SHAPE_LIMIT = 60

private const val AUTHOR_PREFIX = 8
