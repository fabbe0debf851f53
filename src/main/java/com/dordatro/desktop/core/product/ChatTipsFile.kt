package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable

/**
 * Top-level shape of a tips file; only version 1 is accepted.
 */
@Serializable
internal data class ChatTipsFile(
    val version: Int,
    val tips: List<ChatTip>,
    // Optional, so files without a jobs section still decode.
    val jobs: List<JobPrompt>? = null,
)
