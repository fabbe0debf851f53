/*
 * Storage contract for the job queue, where jobs are addressed by document version and job type.
 * Callers enqueue or reset a job, pick one with nextPending or nextPendingAmong, then move it
 * along with markRunning and then markDone or markFailed.
 */
package com.dordatro.desktop.core.knowledge.jobs

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.ProcessingJobId

interface ProcessingJobStore {
    suspend fun enqueue(versionId: DocumentVersionId, type: ProcessingJobType, processorVersion: Int): Boolean

    suspend fun resetForReprocessing(versionId: DocumentVersionId, type: ProcessingJobType, processorVersion: Int): Boolean

    /**
     * The default body calls error(), which throws IllegalStateException, so only implementations
     * that override requeue can use it.
     */
    suspend fun requeue(versionId: DocumentVersionId, type: ProcessingJobType, processorVersion: Int): Boolean =
        error("requeue is unsupported")

    suspend fun get(versionId: DocumentVersionId, type: ProcessingJobType): ProcessingJob?

    suspend fun requeueRunning(): Int

    suspend fun nextPending(): ProcessingJob?

    suspend fun nextPendingAmong(types: Collection<ProcessingJobType>): ProcessingJob?

    suspend fun markRunning(id: ProcessingJobId)

    suspend fun markDone(id: ProcessingJobId)

    suspend fun markFailed(id: ProcessingJobId, failureCode: String)

    /**
     * Map keys are unique, so each document appears once with every active job type collected in
     * its list.
     */
    suspend fun activeJobsForBrain(brainId: BrainId): Map<DocumentId, List<ProcessingJobType>>
}
