package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId

/** Sums documents across the selected scope's brains, or null when counts are unknown or nothing is selected. */
internal fun scopeDocumentCount(
    selected: List<BrainId>,
    counts: Map<BrainId, BrainDocumentCounts>?,
): Int? {
    if (counts == null || selected.isEmpty()) return null
    // Brains missing from `counts` add 0, so the sum may be partial. For example, 3 plus a missing
    // brain gives 3.
    return selected.sumOf { counts[it]?.total ?: 0 }
}
