package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.BrainId

/** A brain available to scope a run to, with its selection state. */
data class ScopeBrainItem(
    val id: BrainId,
    val name: String,
    val selected: Boolean,
)
