package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

/** A document available to scope a run to, with its selection state. */
data class ScopeDocumentItem(
    val id: DocumentId,
    val brainId: BrainId,
    val name: String,
    val ready: Boolean,
    val failed: Boolean,
    val selected: Boolean,
    /** True when this picked document has no matching record. */
    val missing: Boolean = false,
)
