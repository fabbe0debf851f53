/*
 * Maps every auth session state from source to the personal account's current hasSession flag,
 * passing each emission through SessionMapCollector.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.AuthSessionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionMapFlow(
    private val source: Flow<AuthSessionState>,
    private val dependencies: AppDependencies,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SessionMapCollector(collector, dependencies))
    }
}
