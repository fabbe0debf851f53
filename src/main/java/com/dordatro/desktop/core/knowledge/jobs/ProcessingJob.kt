/*
 * Immutable record of one queued job for a document version, holding its type, status, attempt
 * count, processor version and timestamps.
 */
package com.dordatro.desktop.core.knowledge.jobs

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.ProcessingJobId

import java.time.Instant

/**
 * As a data class, equality compares all ten fields, and copy() builds updated states without
 * changing this instance.
 */
data class ProcessingJob(
    val id: ProcessingJobId,
    val documentVersionId: DocumentVersionId,
    val type: ProcessingJobType,
    val status: ProcessingJobStatus,
    val attempts: Int,
    val processorVersion: Int,
    val failureCode: String?,
    val createdAt: Instant,
    val startedAt: Instant?,
    val completedAt: Instant?,
)
