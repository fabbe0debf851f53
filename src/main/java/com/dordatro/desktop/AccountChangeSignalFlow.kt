/*
 * Re-types a Boolean flow as a Unit flow by wrapping each collector in a fresh
 * AccountChangeSignalCollector, so ordering and cancellation follow upstream directly.
 */
package com.dordatro.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects upstream again; nothing is shared or cached.
 */
class AccountChangeSignalFlow(private val upstream: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(
            collector = AccountChangeSignalCollector(collector),
        )
    }
}
