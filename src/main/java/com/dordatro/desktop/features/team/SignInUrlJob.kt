/*
 * Collects the sign-in URL flow and hands each value to a UrlCollector bound to the view model.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations
import kotlinx.coroutines.CoroutineScope

private class SignInUrlJob(
    private val ops: TeamOwnerSetupOperations,
    private val model: TeamOwnerSetupViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call suspends until the flow completes or the calling coroutine is cancelled.
        ops.signInUrl.collect(UrlCollector(model))
    }
}
