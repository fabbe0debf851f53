/*
 * Turns each auth session change into a fresh check of whether the personal account has a session.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.auth.AuthSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AskViewModelBooleanFlow(
    private val flow: Flow<AuthSessionState?>,
    private val dependencies: AppDependencies,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The emitted state is ignored and hasSession is queried again for each value, so repeated
        // states emit repeated booleans.
        flow.collect(AskViewModelBooleanCollector<AuthSessionState?>(collector, dependencies))
    }
}
