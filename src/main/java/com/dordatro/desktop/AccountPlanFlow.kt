/*
 * Wraps each collector in a new AccountPlanCollector and collects upstream once per call, so a
 * cold upstream restarts for every subscriber and no plan is cached between them.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.ask.AskAccountPlan
import com.dordatro.desktop.core.billing.AccountSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts account snapshots to plans; a null snapshot passes through as a null plan instead of
 * being skipped.
 */
class AccountPlanFlow(private val upstream: Flow<AccountSnapshot?>) :
    Flow<AskAccountPlan?> {
    override suspend fun collect(collector: FlowCollector<AskAccountPlan?>) {
        upstream.collect(
            collector = AccountPlanCollector(collector),
        )
    }
}
