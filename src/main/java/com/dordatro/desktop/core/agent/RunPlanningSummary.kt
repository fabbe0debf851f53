/*
 * Carries planner call counts and shadow token totals; omitted fields default to zero, and
 * priorEvidence defaults to "NA".
 */
package com.dordatro.desktop.core.agent

data class RunPlanningSummary(
    val turnClass: String,
    val plannerCalls: Int,
    val discardedSeeds: Int = 0,
    val priorEvidence: String = "NA",
    val shadowInputTokens: Long = 0,
    val shadowOutputTokens: Long = 0,
)
