/*
 * A budget check is Ok or Exceeded, and orThrow throws AgentLimitException with the code and bound
 * only when Exceeded.
 */
package com.dordatro.desktop.core.agent

sealed interface BudgetCheck {
    data object Ok : BudgetCheck
    data class Exceeded(val bound: RunBound, val code: AgentErrorCode) : BudgetCheck

    fun orThrow() {
        if (this is Exceeded) throw AgentLimitException(code, bound)
    }
}
