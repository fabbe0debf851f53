package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.search.evidence.EvidencePack
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

/**
 * Overlaps the independent planning-preparation reads with the planning call.
 *
 * Two optional reads are dispatched into the same scope as the planning call and joined only
 * after it returns:
 *
 *  - a failure of either optional read is absorbed to `null`;
 *  - a [CancellationException] is re-thrown rather than absorbed;
 *  - the reads are not cancelled once the planning call returns; both are awaited.
 */
object PlanningOverlap {
    suspend fun <T> run(
        prefetch: (suspend () -> PriorEvidenceLoad)?,
        speculate: (suspend () -> EvidencePack)?,
        planning: suspend () -> T,
    ): Overlapped<T> = coroutineScope {
        // Started before planning() so the reads overlap it; quietly stops a read's failure from
        // cancelling this scope.
        val prior = prefetch?.let { async { quietly(it) } }
        val pack = speculate?.let { async { quietly(it) } }
        // If planning throws, coroutineScope cancels both pending reads and rethrows.
        val result = planning()
        Overlapped(
            result = result,
            prior = prior?.await(),
            speculative = pack?.await(),
        )
    }

    private suspend fun <R> quietly(read: suspend () -> R): R? = try {
        read()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
