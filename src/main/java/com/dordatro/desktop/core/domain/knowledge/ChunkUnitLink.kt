package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * Links a DocumentChunk to its source AddressableUnit at a given position.
 */
data class ChunkUnitLink(
    val chunkId:  DocumentChunkId,
    val unitId:   UnitId,
    val position: Int,
)
