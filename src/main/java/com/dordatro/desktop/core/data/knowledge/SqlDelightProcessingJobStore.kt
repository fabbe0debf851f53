/*
 * Stores document-processing jobs in the workspace database, one row per document version and job
 * type, and maps rows to ProcessingJob values. Every mutation goes through write, which holds the
 * shared DatabaseWriteLock and runs on the IO dispatcher; reads only switch dispatcher. Both paths
 * pass through translating, so unexpected exceptions surface as DocumentException with
 * DatabaseFailure. The conditional mutations read the existing row and write in one transaction,
 * returning whether anything changed. Stored type or status strings that match no enum constant
 * are also reported as DatabaseFailure.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.ProcessingJobId
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStatus
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.database.workspace.ProcessingJobQueries
import com.dordatro.desktop.database.workspace.Processing_job
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SqlDelightProcessingJobStore(
    private val database: WorkspaceDatabase,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val writeLock: DatabaseWriteLock,
) : ProcessingJobStore {

    /**
     * A getter rather than a stored field, so each use reads processingJobQueries from the
     * database again.
     */
    private val queries: ProcessingJobQueries
        get() = database.processingJobQueries

    override suspend fun enqueue(
        versionId: DocumentVersionId,
        type: ProcessingJobType,
        processorVersion: Int,
    ): Boolean = write {
            // An existing job for the same version and type is left untouched and
            // reports false.
            database.transactionWithResult {
                if (queries.selectJob(versionId.value, type.name).executeAsOneOrNull() != null) {
                    return@transactionWithResult false
                }
                // The new row gets a fresh random id and the clock's current instant, read while
                // the write lock is held.
                queries.enqueueJob(
                    ProcessingJobId.random().value,
                    versionId.value,
                    type.name,
                    processorVersion.toLong(),
                    clock.instant(),
                )
                true
            }
        }

    override suspend fun resetForReprocessing(
        versionId: DocumentVersionId,
        type: ProcessingJobType,
        processorVersion: Int,
    ): Boolean = write {
            database.transactionWithResult {
                val job = queries.selectJob(versionId.value, type.name).executeAsOneOrNull()
                    ?: return@transactionWithResult false
                // Only a job stored with an older processor version is reset.
                if (job.processor_version >= processorVersion) return@transactionWithResult false
                // The target is bound to two query parameters. With a stored version of 2, a
                // request for 3 resets the job, while a request for 2 or 1 returns false at the
                // check above.
                val target = processorVersion.toLong()
                queries.resetJobForReprocessing(
                    target,
                    versionId.value,
                    type.name,
                    target,
                )
                true
            }
        }

    override suspend fun requeue(
        versionId: DocumentVersionId,
        type: ProcessingJobType,
        processorVersion: Int,
    ): Boolean = write {
            // Only a finished job (DONE or FAILED) is requeued; a still-active job is
            // left untouched.
            database.transactionWithResult {
                val job = queries.selectJob(versionId.value, type.name).executeAsOneOrNull()
                    ?: return@transactionWithResult false
                // Status is compared as raw stored strings, not through ProcessingJobStatus, so a
                // row with an unknown status is never requeued and raises no error.
                if (job.status != "DONE" && job.status != "FAILED") {
                    return@transactionWithResult false
                }
                queries.requeueJob(
                    processorVersion.toLong(),
                    versionId.value,
                    type.name,
                )
                true
            }
        }

    override suspend fun get(
        versionId: DocumentVersionId,
        type: ProcessingJobType,
    ): ProcessingJob? = read {
        queries.selectJob(versionId.value, type.name).executeAsOneOrNull()?.toDomain()
    }

    /**
     * The result is 0 when nothing is running, and in that case the update query is not issued at
     * all.
     */
    override suspend fun requeueRunning(): Int = write {
            // The running jobs are counted and requeued in the same transaction, so the
            // returned count is the number of jobs this call requeued.
            database.transactionWithResult {
                val running = queries.selectJobsWithStatus("RUNNING").executeAsList()
                if (running.isNotEmpty()) {
                    queries.requeueRunningJobs()
                }
                running.size
            }
        }

    override suspend fun nextPending(): ProcessingJob? = read {
        queries.selectNextPendingJob().executeAsOneOrNull()?.toDomain()
    }

    override suspend fun nextPendingAmong(types: Collection<ProcessingJobType>): ProcessingJob? = read {
        // Job types are bound by their enum names, which are the same strings that enqueue stores.
        queries.selectNextPendingJobAmong(types.map { it.name }).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun markRunning(id: ProcessingJobId) {
        write {
            // There is no transaction because the change is a single statement. The timestamp is
            // taken inside the locked block, so it reflects when the write actually runs.
            queries.markJobRunning(clock.instant(), id.value)
        }
    }

    override suspend fun markDone(id: ProcessingJobId) {
        write {
            queries.markJobDone(clock.instant(), id.value)
        }
    }

    override suspend fun markFailed(id: ProcessingJobId, failureCode: String) {
        write {
            queries.markJobFailed(clock.instant(), failureCode, id.value)
        }
    }

    /**
     * Documents without active jobs are absent from the map. Within each list, types keep the
     * order of the query rows.
     */
    override suspend fun activeJobsForBrain(brainId: BrainId): Map<DocumentId, List<ProcessingJobType>> =
        read {
            queries.selectActiveJobsForBrain(brainId.value)
                .executeAsList()
                .groupBy({ DocumentId(it.document_id) }) { row ->
                    // An unknown stored type surfaces as a database failure.
                    try {
                        ProcessingJobType.valueOf(row.job_type)
                    } catch (_: IllegalArgumentException) {
                        throw DocumentException(DocumentError.DatabaseFailure)
                    }
                }
        }

    /**
     * Throws on the first unknown enum string. Counts and versions are narrowed from the
     * database's Long to Int.
     */
    private fun Processing_job.toDomain(): ProcessingJob = ProcessingJob(
        id = ProcessingJobId(id),
        documentVersionId = DocumentVersionId(document_version_id),
        type = try {
            ProcessingJobType.valueOf(job_type)
        } catch (_: IllegalArgumentException) {
            throw DocumentException(DocumentError.DatabaseFailure)
        },
        status = try {
            ProcessingJobStatus.valueOf(status)
        } catch (_: IllegalArgumentException) {
            throw DocumentException(DocumentError.DatabaseFailure)
        },
        attempts = attempts.toInt(),
        processorVersion = processor_version.toInt(),
        failureCode = failure_code,
        createdAt = created_at,
        startedAt = started_at,
        completedAt = completed_at,
    )

    /**
     * No lock is taken, so a read can run while another coroutine holds the write lock.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) {
        translating(block)
    }

    /**
     * The lock is acquired before switching to the IO dispatcher. All database work, including any
     * transaction, therefore finishes while the lock is held.
     */
    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            translating(block)
        }
    }

    /**
     * DocumentException is rethrown unchanged, so an error raised inside the block is not wrapped
     * a second time. CancellationException is rethrown so coroutine cancellation propagates
     * instead of being reported as a database failure. Any other Exception is wrapped as
     * DatabaseFailure with the original as its cause. Throwables that are not Exceptions are not
     * caught.
     */
    private inline fun <T> translating(block: () -> T): T =
        try {
            block()
        } catch (error: DocumentException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw DocumentException(DocumentError.DatabaseFailure, error)
        }
}
