package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

// ─── Push request ────────────────────────────────────────────────────────────

@Serializable
data class PushRequestDto(
    val envelopes: List<EnvelopeWireDto>,
)
