/*
 * Either a validated finish or the list of issues that rejected it.
 */
package com.dordatro.desktop.core.agent.finalize

sealed interface FinishValidation {
    data class Valid(val finish: ValidatedFinish) : FinishValidation
    data class Invalid(val issues: List<FinishIssue>) : FinishValidation
}
