package com.dordatro.desktop.features.home

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * A brain Home notes, with the number of its documents that could not be read.
 */
data class HomeAttention(
    val id: BrainId,
    val name: String,
    val unreadable: Int,
)
