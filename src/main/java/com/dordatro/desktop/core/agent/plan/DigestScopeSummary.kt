package com.dordatro.desktop.core.agent.plan

/** Summary of the scope: its brains, the document count and the count per language. */
data class DigestScopeSummary(
    val brains: List<String>,
    val documents: Int,
    val languages: Map<String, Int>,
)
