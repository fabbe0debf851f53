package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

/**
 * What the request pinned down: format, depth, entities, dimensions, count and
 * the prior answer item it refers to. Every field is optional.
 */
@Serializable
data class RequestConstraints(
    val format: RequestedFormat? = null,
    val depth: RequestedDepth? = null,
    val entities: List<String> = emptyList(),
    val dimensions: List<String> = emptyList(),
    val count: Int? = null,
    val priorAnswerItem: Int? = null,
)
