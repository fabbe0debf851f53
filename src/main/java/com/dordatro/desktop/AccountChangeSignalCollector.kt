/*
 * Adapter used by AccountChangeSignalFlow: each Boolean from upstream is forwarded downstream as
 * Unit, in the same coroutine and in the same order.
 */
package com.dordatro.desktop

import kotlinx.coroutines.flow.FlowCollector

// Turns every emitted flag into a plain Unit signal.
class AccountChangeSignalCollector(private val downstream: FlowCollector<Unit>) :
    FlowCollector<Boolean> {
    /**
     * Both true and false emit Unit, and repeated values are not dropped.
     */
    override suspend fun emit(value: Boolean) {
        val value_ = Unit
        downstream.emit(value = value_)
    }
}
