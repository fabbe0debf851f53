package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId

/** Pairs the brain list with the per-brain document counts. */
internal fun combineBrainList(
    items: List<BrainListItem>,
    countsByBrain: Map<BrainId, BrainDocumentCounts>,
): Pair<List<BrainListItem>, Map<BrainId, BrainDocumentCounts>> =
    items to countsByBrain
