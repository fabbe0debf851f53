package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import java.time.Instant

/** A dictionary term flagged as [category]. Per-Brain. */
data class PiiDictionaryEntry(
    val id: PiiDictionaryEntryId,
    val brainId: BrainId,
    val term: String,
    val category: PiiCategory,
    val createdAt: Instant,
)
