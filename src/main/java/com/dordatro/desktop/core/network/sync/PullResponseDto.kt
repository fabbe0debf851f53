package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * One pull page. A missing high-water mark or hasMore leaves the decision to the caller; streamId
 * names the stream a per-Brain pull was answered for.
 */
@Serializable
data class PullResponseDto(
    val entries: List<PulledEntryDto>,
    val highWaterMark: String? = null,
    val hasMore: Boolean? = null,
    val streamId: String? = null,
)
