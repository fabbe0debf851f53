package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

// ============================================================================
// KeyWrap batch.
// ============================================================================

@Serializable
data class KeyWrapBatchRequestDto(
    val wraps: List<KeyWrapUploadDto>,
)
