/*
 * Gives typed access to a processing_job table used as a job queue for document versions, through
 * SQLDelight statements on one shared SqlDriver. Every read returns a Query that binds its
 * arguments when executed and listens to the tables it reads. Every write runs driver.execute and
 * then notifyQueries for processing_job, so live queries on that table re-run. A job starts as
 * PENDING through enqueueJob, becomes RUNNING through markJobRunning and ends as DONE or FAILED;
 * requeueJob, resetJobForReprocessing and requeueRunningJobs move rows back to PENDING. Instants
 * are stored in Long columns and pass through the adapter's encode and decode on each bind and
 * read.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.time.Instant

/**
 * Holds the adapter for the three Instant columns. Transactions come from TransacterImpl over the
 * same driver, so a select followed by markJobRunning can run inside one transaction.
 */
public class ProcessingJobQueries(
    driver: SqlDriver,
    private val processing_jobAdapter: Processing_job.Adapter,
) : TransacterImpl(driver) {
    /**
     * Maps columns by position 0 to 9 in the SELECT order. Columns 0 to 5 and 7 are read with !!,
     * so a NULL in any of them throws NullPointerException while the row is mapped. failure_code,
     * started_at and completed_at pass null through, and the timestamps are decoded only when they
     * are present.
     */
    public fun <T : Any> selectJob(
        document_version_id: String,
        job_type: String,
        mapper: (
            id: String,
            document_version_id: String,
            job_type: String,
            status: String,
            attempts: Long,
            processor_version: Long,
            failure_code: String?,
            created_at: Instant,
            started_at: Instant?,
            completed_at: Instant?,
        ) -> T,
    ): Query<T> = SelectJobQuery(document_version_id, job_type) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            processing_jobAdapter.created_atAdapter.decode(cursor.getLong(7)!!),
            cursor.getLong(8)?.let { processing_jobAdapter.started_atAdapter.decode(it) },
            cursor.getLong(9)?.let { processing_jobAdapter.completed_atAdapter.decode(it) }
        )
    }

    /**
     * Passes the Processing_job constructor as the mapper, so each row becomes one Processing_job
     * built from the same ten values.
     */
    public fun selectJob(document_version_id: String, job_type: String): Query<Processing_job> =
        selectJob(document_version_id, job_type, ::Processing_job)

    /**
     * Returns every job whose status equals the bound string, ordered by created_at and then by id
     * to break ties. A status string that no write in this class produces matches no rows rather
     * than failing.
     */
    public fun <T : Any> selectJobsWithStatus(status: String, mapper: (
        id: String,
        document_version_id: String,
        job_type: String,
        status: String,
        attempts: Long,
        processor_version: Long,
        failure_code: String?,
        created_at: Instant,
        started_at: Instant?,
        completed_at: Instant?,
    ) -> T): Query<T> = SelectJobsWithStatusQuery(status) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            processing_jobAdapter.created_atAdapter.decode(cursor.getLong(7)!!),
            cursor.getLong(8)?.let { processing_jobAdapter.started_atAdapter.decode(it) },
            cursor.getLong(9)?.let { processing_jobAdapter.completed_atAdapter.decode(it) }
        )
    }

    public fun selectJobsWithStatus(status: String): Query<Processing_job> =
        selectJobsWithStatus(status, ::Processing_job)

    /**
     * Returns at most one PENDING job, ranked first by job type and then by age. For example, a
     * PENDING SUMMARIZE created earlier and a PENDING DOCUMENT_DATES created later yield the
     * DOCUMENT_DATES job, because its rank is 1 against 2. Any job type not named in the CASE
     * ranks 4, behind all the named ones. Rows with the same rank fall back to created_at and then
     * id.
     */
    public fun <T : Any> selectNextPendingJob(mapper: (
        id: String,
        document_version_id: String,
        job_type: String,
        status: String,
        attempts: Long,
        processor_version: Long,
        failure_code: String?,
        created_at: Instant,
        started_at: Instant?,
        completed_at: Instant?,
    ) -> T): Query<T> = Query(991096954, arrayOf("processing_job"), driver, "ProcessingJob.sq",
        "selectNextPendingJob",
        """
        |SELECT processing_job.id, processing_job.document_version_id, processing_job.job_type, processing_job.status, processing_job.attempts, processing_job.processor_version, processing_job.failure_code, processing_job.created_at, processing_job.started_at, processing_job.completed_at FROM processing_job WHERE status = 'PENDING'
        |ORDER BY
        |    CASE job_type
        |        WHEN 'STRUCTURE_UPGRADE' THEN 0
        |        WHEN 'DOCUMENT_DATES' THEN 1
        |        WHEN 'SUMMARIZE' THEN 2
        |        WHEN 'PII_DETECT' THEN 3
        |        ELSE 4
        |    END,
        |    created_at,
        |    id
        |LIMIT 1
        """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            processing_jobAdapter.created_atAdapter.decode(cursor.getLong(7)!!),
            cursor.getLong(8)?.let { processing_jobAdapter.started_atAdapter.decode(it) },
            cursor.getLong(9)?.let { processing_jobAdapter.completed_atAdapter.decode(it) }
        )
    }

    public fun selectNextPendingJob(): Query<Processing_job> = selectNextPendingJob(::Processing_job)

    /**
     * Uses the same ranking as selectNextPendingJob, but only considers job types in the given
     * collection. It also skips any PENDING job whose document version has a STRUCTURE_UPGRADE row
     * in PENDING or RUNNING. For example, a PENDING SUMMARIZE is held back while an upgrade for
     * its version is still RUNNING.
     */
    public fun <T : Any> selectNextPendingJobAmong(job_type: Collection<String>, mapper: (
        id: String,
        document_version_id: String,
        job_type: String,
        status: String,
        attempts: Long,
        processor_version: Long,
        failure_code: String?,
        created_at: Instant,
        started_at: Instant?,
        completed_at: Instant?,
    ) -> T): Query<T> = SelectNextPendingJobAmongQuery(job_type) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            processing_jobAdapter.created_atAdapter.decode(cursor.getLong(7)!!),
            cursor.getLong(8)?.let { processing_jobAdapter.started_atAdapter.decode(it) },
            cursor.getLong(9)?.let { processing_jobAdapter.completed_atAdapter.decode(it) }
        )
    }

    public fun selectNextPendingJobAmong(job_type: Collection<String>): Query<Processing_job> =
        selectNextPendingJobAmong(job_type, ::Processing_job)

    /**
     * Lists the job type, status and owning document id for each PENDING or RUNNING job of one
     * brain.
     */
    public fun <T : Any> selectActiveJobsForBrain(brain_id: String, mapper: (
        job_type: String,
        status: String,
        document_id: String,
    ) -> T): Query<T> = SelectActiveJobsForBrainQuery(brain_id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!
        )
    }

    /**
     * Returns rows as SelectActiveJobsForBrain, in the column order job_type, status, document_id.
     */
    public fun selectActiveJobsForBrain(brain_id: String): Query<SelectActiveJobsForBrain> =
        selectActiveJobsForBrain(brain_id, ::SelectActiveJobsForBrain)

    /**
     * Inserts a new job with status PENDING, zero attempts and no failure_code. started_at and
     * completed_at are not listed, so they take whatever default the table defines. The returned
     * QueryResult holds the driver's count of affected rows.
     */
    public fun enqueueJob(
        id: String,
        document_version_id: String,
        job_type: String,
        processor_version: Long,
        created_at: Instant,
    ): QueryResult<Long> {
        // With OR IGNORE, a row that hits a constraint conflict is skipped without raising an
        // error and the count is 0. This lets the same job be enqueued twice without failing.
        val result = driver.execute(-326801094, """
            |INSERT OR IGNORE INTO processing_job(
            |    id, document_version_id, job_type, status, attempts, processor_version, failure_code, created_at
            |)
            |VALUES (?, ?, ?, 'PENDING', 0, ?, NULL, ?)
            """.trimMargin(), 5) {
            var parameterIndex = 0
            bindString(parameterIndex++, id)
            bindString(parameterIndex++, document_version_id)
            bindString(parameterIndex++, job_type)
            bindLong(parameterIndex++, processor_version)
            bindLong(parameterIndex++, processing_jobAdapter.created_atAdapter.encode(created_at))
        }
        // Notifies listeners even when the insert was ignored, so live queries may re-run without
        // any change.
        notifyQueries(-326801094) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Increments attempts on each call, so the first run of a new job takes attempts from 0 to 1.
     * failure_code is cleared so a retried job shows no stale failure. The WHERE clause checks
     * only id, so a row in any status is set to RUNNING. A null started_at is bound as NULL.
     */
    public fun markJobRunning(started_at: Instant?, id: String): QueryResult<Long> {
        val result = driver.execute(1395814420, """
            |UPDATE processing_job
            |SET status = 'RUNNING', attempts = attempts + 1, started_at = ?, failure_code = NULL
            |WHERE id = ?
            """.trimMargin(), 2) {
            var parameterIndex = 0
            bindLong(parameterIndex++, started_at?.let { processing_jobAdapter.started_atAdapter.encode(it) })
            bindString(parameterIndex++, id)
        }
        notifyQueries(1395814420) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Marks the job DONE and clears failure_code; attempts and started_at stay as they were. The
     * count is 0 when no row has this id.
     */
    public fun markJobDone(completed_at: Instant?, id: String): QueryResult<Long> {
        val result = driver.execute(-900140723, """
            |UPDATE processing_job SET status = 'DONE', completed_at = ?, failure_code = NULL WHERE id = ?
            """.trimMargin(), 2) {
            var parameterIndex = 0
            bindLong(parameterIndex++, completed_at?.let { processing_jobAdapter.completed_atAdapter.encode(it) })
            bindString(parameterIndex++, id)
        }
        notifyQueries(-900140723) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Records the failure_code and completion time but leaves attempts unchanged, so the number of
     * runs stays visible after the failure.
     */
    public fun markJobFailed(
        completed_at: Instant?,
        failure_code: String?,
        id: String,
    ): QueryResult<Long> {
        val result = driver.execute(-1702618296, """
            |UPDATE processing_job SET status = 'FAILED', completed_at = ?, failure_code = ? WHERE id = ?
            """.trimMargin(), 3) {
            var parameterIndex = 0
            bindLong(parameterIndex++, completed_at?.let { processing_jobAdapter.completed_atAdapter.encode(it) })
            bindString(parameterIndex++, failure_code)
            bindString(parameterIndex++, id)
        }
        notifyQueries(-1702618296) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Returns every RUNNING job to PENDING and clears started_at. attempts is not reset, so an
     * interrupted run still counts: a job at attempts 1 is picked up again and reaches 2 in
     * markJobRunning. The result is the number of rows moved.
     */
    public fun requeueRunningJobs(): QueryResult<Long> {
        val result = driver.execute(-792453956,
            """UPDATE processing_job SET status = 'PENDING', started_at = NULL WHERE status = 'RUNNING'""",
            0)
        notifyQueries(-792453956) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * processor_version is the value to write and processor_version_ is the bound for the
     * comparison. Only rows older than the bound are reset, whatever their status. For example, a
     * row at version 2 called with (3, v, "SUMMARIZE", 3) becomes PENDING at version 3, and
     * repeating the call matches nothing because 3 < 3 is false.
     */
    public fun resetJobForReprocessing(
        processor_version: Long,
        document_version_id: String,
        job_type: String,
        processor_version_: Long,
    ): QueryResult<Long> {
        val result = driver.execute(234923676, """
            |UPDATE processing_job
            |SET status = 'PENDING', processor_version = ?, failure_code = NULL, started_at = NULL, completed_at = NULL
            |WHERE document_version_id = ? AND job_type = ? AND processor_version < ?
            """.trimMargin(), 4) {
            var parameterIndex = 0
            bindLong(parameterIndex++, processor_version)
            bindString(parameterIndex++, document_version_id)
            bindString(parameterIndex++, job_type)
            bindLong(parameterIndex++, processor_version_)
        }
        notifyQueries(234923676) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Unlike resetJobForReprocessing, this matches on status rather than version. Only DONE or
     * FAILED rows go back to PENDING, with processor_version overwritten even if the new value is
     * lower. PENDING and RUNNING rows are left alone, so the count is 0 for a job that is already
     * queued or in progress.
     */
    public fun requeueJob(
        processor_version: Long,
        document_version_id: String,
        job_type: String,
    ): QueryResult<Long> {
        val result = driver.execute(500711620, """
            |UPDATE processing_job
            |SET status = 'PENDING', processor_version = ?, failure_code = NULL, started_at = NULL, completed_at = NULL
            |WHERE document_version_id = ? AND job_type = ? AND status IN ('DONE', 'FAILED')
            """.trimMargin(), 3) {
            var parameterIndex = 0
            bindLong(parameterIndex++, processor_version)
            bindString(parameterIndex++, document_version_id)
            bindString(parameterIndex++, job_type)
        }
        notifyQueries(500711620) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Removes the row with this id, and the count is 0 if there is none. Notification still goes
     * out, so watchers of processing_job re-query either way.
     */
    public fun deleteJob(id: String): QueryResult<Long> {
        val result = driver.execute(487465165, """DELETE FROM processing_job WHERE id = ?""", 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, id)
        }
        notifyQueries(487465165) { emit ->
            emit("processing_job")
        }
        return result
    }

    /**
     * Inner class, so it uses the outer driver. It keeps the two arguments, which are re-bound on
     * every execution, so a re-run after a notification sees current rows for the same pair.
     */
    private inner class SelectJobQuery<out T : Any>(
        public val document_version_id: String,
        public val job_type: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers only on processing_job, which matches the table named by every notifyQueries
         * call in this class.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("processing_job", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("processing_job", listener = listener)
        }

        /**
         * Binds document_version_id and then job_type in the order of the two placeholders.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-869800996, """
        |SELECT processing_job.id, processing_job.document_version_id, processing_job.job_type, processing_job.status, processing_job.attempts, processing_job.processor_version, processing_job.failure_code, processing_job.created_at, processing_job.started_at, processing_job.completed_at FROM processing_job WHERE document_version_id = ? AND job_type = ?
        """.trimMargin(), mapper, 2) {
            var parameterIndex = 0
            bindString(parameterIndex++, document_version_id)
            bindString(parameterIndex++, job_type)
        }

        override fun toString(): String = "ProcessingJob.sq:selectJob"
    }

    /**
     * Re-runs with the same status whenever processing_job is notified.
     */
    private inner class SelectJobsWithStatusQuery<out T : Any>(
        public val status: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("processing_job", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("processing_job", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-481508401, """
        |SELECT processing_job.id, processing_job.document_version_id, processing_job.job_type, processing_job.status, processing_job.attempts, processing_job.processor_version, processing_job.failure_code, processing_job.created_at, processing_job.started_at, processing_job.completed_at FROM processing_job WHERE status = ? ORDER BY created_at, id
        """.trimMargin(), mapper, 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, status)
        }

        override fun toString(): String = "ProcessingJob.sq:selectJobsWithStatus"
    }

    /**
     * The collection is captured as given, and its size at execution time decides how many
     * placeholders are generated.
     */
    private inner class SelectNextPendingJobAmongQuery<out T : Any>(
        public val job_type: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("processing_job", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("processing_job", listener = listener)
        }

        /**
         * Passes a null identifier because the SQL text changes with the collection size, so there
         * is no single prepared statement to reuse. The parameter count passed in is
         * job_type.size, matching the generated placeholders.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
            """
            |SELECT processing_job.id, processing_job.document_version_id, processing_job.job_type, processing_job.status, processing_job.attempts, processing_job.processor_version, processing_job.failure_code, processing_job.created_at, processing_job.started_at, processing_job.completed_at FROM processing_job
            |WHERE status = 'PENDING' AND job_type IN ${ createArguments(count = job_type.size) }
            |    AND NOT EXISTS (
            |        SELECT 1 FROM processing_job upgrade
            |        WHERE upgrade.document_version_id = processing_job.document_version_id
            |            AND upgrade.job_type = 'STRUCTURE_UPGRADE'
            |            AND upgrade.status IN ('PENDING', 'RUNNING')
            |    )
            |ORDER BY
            |    CASE job_type
            |        WHEN 'STRUCTURE_UPGRADE' THEN 0
            |        WHEN 'DOCUMENT_DATES' THEN 1
            |        WHEN 'SUMMARIZE' THEN 2
            |        WHEN 'PII_DETECT' THEN 3
            |        ELSE 4
            |    END,
            |    created_at,
            |    id
            |LIMIT 1
            """.trimMargin(), mapper, job_type.size) {
            var parameterIndex = 0
            // Binds the values in the collection's iteration order, one per placeholder, from
            // index 0 upward.
            job_type.forEach {
                bindString(parameterIndex++, it)
            }
        }

        override fun toString(): String = "ProcessingJob.sq:selectNextPendingJobAmong"
    }

    /**
     * Reads both processing_job and document, joining each job to the document whose
     * latest_version_id is that job's version. Jobs on a document's older versions are therefore
     * not returned.
     */
    private inner class SelectActiveJobsForBrainQuery<out T : Any>(
        public val brain_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on both tables, so a change to document, such as a new latest version, also
         * makes the query re-run.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("processing_job", "document", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("processing_job", "document", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-213254582, """
        |SELECT processing_job.job_type, processing_job.status, document.id AS document_id
        |FROM processing_job
        |JOIN document ON document.latest_version_id = processing_job.document_version_id
        |WHERE document.brain_id = ? AND processing_job.status IN ('PENDING', 'RUNNING')
        """.trimMargin(), mapper, 1) {
            var parameterIndex = 0
            bindString(parameterIndex++, brain_id)
        }

        override fun toString(): String = "ProcessingJob.sq:selectActiveJobsForBrain"
    }
}
