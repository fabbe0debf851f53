package com.dordatro.desktop.core.ai.dordatro

/** AI catalog: the featured model plus the policy version. */
data class AiCatalog(
    val model: AiCatalogModel?,
    val policyVersion: Long?,
    /** Agent-protocol version; null when absent. */
    val agentProtocolVersion: Int? = null,
    /** The planner model; null when absent. */
    val planner: AiCatalogModel? = null
)
