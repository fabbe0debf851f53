/*
 * Per-collection adapter behind AccountPlanFlow: each account snapshot's status goes through
 * AskAccountPlan.of, and the resulting plan is sent downstream in upstream order.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.billing.AccountSnapshot
import com.dordatro.desktop.features.ask.AskAccountPlan
import kotlinx.coroutines.flow.FlowCollector

// Emits the plan derived from the account status, or null when there is no snapshot or status.
class AccountPlanCollector(private val downstream: FlowCollector<AskAccountPlan?>) :
    FlowCollector<AccountSnapshot?> {
    override suspend fun emit(value: AccountSnapshot?) {
        // A null snapshot or a null status emits null rather than skipping, so collectors see the
        // plan cleared.
        val value_: AskAccountPlan? = value?.status?.let { AskAccountPlan.of(it) }
        // Each snapshot yields exactly one downstream emission, so equal plans in a row are not
        // collapsed.
        downstream.emit(value = value_)
    }
}
