/*
 * Contract for one kind of processing work, which runs against the queued job record it is handed.
 */
package com.dordatro.desktop.core.knowledge.jobs

interface KnowledgeJob {
    val type: ProcessingJobType
    val processorVersion: Int

    suspend fun run(job: ProcessingJob)
}
