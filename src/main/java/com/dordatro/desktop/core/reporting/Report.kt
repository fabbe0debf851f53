package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * One record of something classified.
 */
@Serializable
data class Report(
    val id: String,
    val kind: ReportKind,
    val event: String,
    val occurredAt: String,
    val properties: Map<String, JsonPrimitive> = emptyMap(),
    val exception: ThrownChain? = null,
    val breadcrumbs: List<String> = emptyList(),
    val count: Int = 1,
)
