package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.search.assemble.CitationLabel
import com.dordatro.desktop.core.search.assemble.CitationSource

/**
 * One item of evidence in an [EvidencePack]: either a regular source passage or an
 * extractive summary.
 *
 * [text] is the only text of the item; there is no separate `body` field.
 */
data class EvidenceItem(
    /** Citation label of this item. */
    val label: CitationLabel,
    val brainId: BrainId,
    val brainDisplayName: String,
    /** Source text of this item. */
    val text: String,
    val source: CitationSource,
    /** True when this item directly matched the query. */
    val isPrimaryMatch: Boolean,

    /** Chunks this item was collapsed from; empty by default. */
    val contributingChunkIds: List<DocumentChunkId> = emptyList(),
    /** Units that contributed to this item; empty by default. */
    val contributingUnitIds: List<UnitId> = emptyList(),
    /** Versions search recorded as kept for this item; empty by default. */
    val searchKept: List<DocumentVersionId> = emptyList(),
    /** Version this item led in search, or null. */
    val searchLead: DocumentVersionId? = null,
)
