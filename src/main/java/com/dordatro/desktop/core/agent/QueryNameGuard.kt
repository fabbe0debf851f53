/*
 * Suspending protect turns text and a run id into Guarded; UNAVAILABLE always answers
 * Guarded.Unavailable.
 */
package com.dordatro.desktop.core.agent

/** Query-local privacy shim. */
interface QueryNameGuard {
    suspend fun protect(text: String, runId: String): Guarded

    companion object {
        val UNAVAILABLE: QueryNameGuard = object : QueryNameGuard {
            override suspend fun protect(text: String, runId: String) = Guarded.Unavailable
        }
    }
}
