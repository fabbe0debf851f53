package com.dordatro.desktop

import kotlinx.coroutines.flow.FlowCollector

// Turns every upstream value into a Unit signal.
internal class AskViewModelUnitCollector<T>(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {

    /**
     * The value is dropped, so repeated equal values still each emit Unit.
     */
    override suspend fun emit(value: T) {
        downstream.emit(Unit)
    }
}
