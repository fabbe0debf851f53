package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import kotlinx.coroutines.flow.FlowCollector

// On every upstream value, emits whether the personal account currently has a session.
internal class AskViewModelBooleanCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val dependencies: AppDependencies,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The upstream value is ignored; the session is re-read on every emission, including
        // nulls.
        val b = dependencies.personalAccount.hasSession()
        downstream.emit(b)
    }
}
