/*
 * Four singleton decision values; being sealed, a when over them needs no else branch.
 */
package com.dordatro.desktop.core.agent.plan

sealed interface BreakerDecision {

    data object Plan : BreakerDecision

    data object Open : BreakerDecision

    data object Bypassed : BreakerDecision

    data object Recover : BreakerDecision
}
