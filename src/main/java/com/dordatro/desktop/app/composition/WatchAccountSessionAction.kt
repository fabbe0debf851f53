package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Reacts to changes of whether the personal account holds a session, handing each change to a
 * collector bound to [scope], [launchScope] and [serverUrl].
 */
internal class WatchAccountSessionAction(
    private val identity: IdentitySessionProvider,
    private val dependencies: AppDependencies,
    private val scope: CoroutineScope,
    private val serverUrl: String,
) {
    /**
     * Suspends until identity.state completes. Deduplicating before drop(1) keeps a repeat of the
     * first flag from passing as a change.
     */
    suspend operator fun invoke(launchScope: CoroutineScope) {
        // Skip the first value so that only changes of the session flag are handled.
        val transitions = SessionMapFlow(identity.state, dependencies)
            .distinctUntilChanged()
            .drop(1)
        // Every value reaching this collector differs from the one before it.
        transitions.collect(WatchAccountSessionCollector(dependencies, scope, launchScope, serverUrl))
    }
}
