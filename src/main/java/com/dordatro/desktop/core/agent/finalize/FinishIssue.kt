package com.dordatro.desktop.core.agent.finalize

/**
 * One finish finding: an issue [code] and the [reference] it points at.
 */
data class FinishIssue(
    val code: FinishIssueCode,
    val reference: String,
)
