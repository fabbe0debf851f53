package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.ingestion.ChunkDraft

/**
 * Builds a version's structure: addressable units, their locators and the
 * extraction report.
 */
object StructureBuilder {

    fun build(canonical: CanonicalDocument, identity: StructureIdentity): VersionStructure {
        // Units are built once, and both locators and the report derive from that same list.
        val built = UnitBuilder.build(canonical, identity)
        val units = built.map { it.unit }
        return VersionStructure(
            units = units,
            locators = LocatorBuilder.build(built),
            report = ExtractionReportBuilder.build(identity.versionId, canonical, units),
        )
    }

    /**
     * Links each chunk to the paragraph units of its draft's blocks, in block
     * order. Chunks and drafts are parallel lists.
     */
    fun chunkLinks(
        structure: VersionStructure,
        chunks: List<DocumentChunk>,
        drafts: List<ChunkDraft>,
    ): List<ChunkUnitLink> {
        // zip would silently drop unmatched tail entries, so a size mismatch fails here instead.
        require(chunks.size == drafts.size) { "chunks and drafts must be parallel" }
        // Blocks without a paragraph unit are skipped before numbering. spanOrdinal therefore runs
        // 0,1,2… over linked units only.
        return chunks.zip(drafts).flatMap { (chunk, draft) ->
            draft.blockIndices
                .mapNotNull { structure.paragraphForBlock(it) }
                .mapIndexed { spanOrdinal, unit ->
                    ChunkUnitLink(chunkId = chunk.id, unitId = unit.id, position = spanOrdinal)
                }
        }
    }
}
