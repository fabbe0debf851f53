package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

// ─── Pull response entry ─────────────────────────────────────────────────────

@Serializable
data class PulledEntryDto(
    val serverSeq:  String,
    val acceptedAt: Long,
    val envelope:   EnvelopeWireDto,
)
