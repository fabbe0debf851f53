/*
 * Reads and writes the date data of document versions: extracted date candidates per version, one
 * user-set date per document, and the latest versions still waiting for date extraction. Each
 * select wraps its SQL in a private Query subclass. That subclass runs the SQL on every execution
 * and registers listeners for the tables it reads. Each write runs one statement and then calls
 * notifyQueries with the table it changed, which re-runs the live queries listening on that table.
 * The adapters convert created_at, original_modified_at and set_at between stored integers and
 * Instant. Inside a transaction, TransacterImpl holds these notifications until commit.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

public class DocumentDateQueries(
  driver: SqlDriver,
  private val document_user_dateAdapter: Document_user_date.Adapter,
  private val document_versionAdapter: Document_version.Adapter,
) : TransacterImpl(driver) {
  /**
   * Rows come back by version, then in stored ordinal order.
   */
  public fun <T : Any> selectCandidatesForVersions(versionIds: Collection<String>, mapper: (
    document_version_id: String,
    ordinal: Long,
    kind: String,
    source: String,
    precision: String,
    value_start: String,
    confidence: String,
  ) -> T): Query<T> = SelectCandidatesForVersionsQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * The plain overload maps rows straight into Document_date_candidate. Every column is read with
   * !!, so a NULL in any of them throws while the rows are mapped.
   */
  public fun selectCandidatesForVersions(versionIds: Collection<String>):
      Query<Document_date_candidate> = selectCandidatesForVersions(versionIds,
      ::Document_date_candidate)

  /**
   * One row per existing version, with its document's user date when one is set (the LEFT JOIN
   * leaves user_precision and user_value_start NULL otherwise).
   */
  public fun <T : Any> selectDatingForVersions(versionIds: Collection<String>, mapper: (
    id: String,
    document_id: String,
    created_at: Instant,
    original_modified_at: Instant?,
    user_precision: String?,
    user_value_start: String?,
  ) -> T): Query<T> = SelectDatingForVersionsQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(2)!!),
      cursor.getLong(3)?.let { document_versionAdapter.original_modified_atAdapter.decode(it) },
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * original_modified_at is decoded only when it is not NULL. user_precision and user_value_start
   * pass through as read, so all three stay nullable in SelectDatingForVersions.
   */
  public fun selectDatingForVersions(versionIds: Collection<String>):
      Query<SelectDatingForVersions> = selectDatingForVersions(versionIds, ::SelectDatingForVersions)

  /**
   * Latest versions of READY documents with no DOCUMENT_DATES job at processor_version or above,
   * oldest first.
   */
  public fun selectVersionsNeedingDates(processor_version: Long): Query<String> =
      SelectVersionsNeedingDatesQuery(processor_version) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Removes every candidate of one version. To replace a version's candidates, run this and the
   * following insertCandidate calls in one transaction. Listeners then see the old set or the new
   * set, never an empty one in between.
   */
  public fun deleteCandidatesForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(-1_823_509_446, """DELETE FROM document_date_candidate WHERE document_version_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
        }
    // Emits document_date_candidate, the only table SelectCandidatesForVersionsQuery listens on.
    // Live candidate queries re-run; dating queries do not.
    notifyQueries(-1_823_509_446) { emit ->
      emit("document_date_candidate")
    }
    return result
  }

  /**
   * The ordinal given here is what selectCandidatesForVersions sorts by within a version. A
   * version's candidates numbered 0, 1, 2 come back in that order after the rows of any smaller
   * version id.
   */
  public fun insertCandidate(
    document_version_id: String,
    ordinal: Long,
    kind: String,
    source: String,
    precision: String,
    value_start: String,
    confidence: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_150_377_098, """
        |INSERT INTO document_date_candidate(document_version_id, ordinal, kind, source, precision, value_start, confidence)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
          bindLong(parameterIndex++, ordinal)
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, source)
          bindString(parameterIndex++, precision)
          bindString(parameterIndex++, value_start)
          bindString(parameterIndex++, confidence)
        }
    notifyQueries(1_150_377_098) { emit ->
      emit("document_date_candidate")
    }
    return result
  }

  /**
   * One user date per document: a second call replaces precision, value and set_at.
   */
  public fun upsertUserDate(
    document_id: String,
    precision: String,
    value_start: String,
    set_at: Instant,
  ): QueryResult<Long> {
    // ON CONFLICT(document_id) needs a uniqueness constraint on document_id, and document_id
    // itself is never rewritten. Example: calling with (d1, p1, v1, t1) and then (d1, p2, v2, t2)
    // leaves one row for d1 holding p2, v2 and t2.
    val result = driver.execute(-905_174_226, """
        |INSERT INTO document_user_date(document_id, precision, value_start, set_at)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(document_id) DO UPDATE SET
        |    precision = excluded.precision,
        |    value_start = excluded.value_start,
        |    set_at = excluded.set_at
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, precision)
          bindString(parameterIndex++, value_start)
          bindLong(parameterIndex++, document_user_dateAdapter.set_atAdapter.encode(set_at))
        }
    // SelectDatingForVersionsQuery listens on document_user_date, so live dating queries re-run
    // and show the new user date.
    notifyQueries(-905_174_226) { emit ->
      emit("document_user_date")
    }
    return result
  }

  /**
   * Afterwards, selectDatingForVersions returns NULL user_precision and user_value_start for this
   * document's versions. A document with no user date deletes nothing but still notifies.
   */
  public fun deleteUserDate(document_id: String): QueryResult<Long> {
    val result = driver.execute(412_660_193, """DELETE FROM document_user_date WHERE document_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(412_660_193) { emit ->
      emit("document_user_date")
    }
    return result
  }

  private inner class SelectCandidatesForVersionsQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_date_candidate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_date_candidate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val versionIdsIndexes = createArguments(count = versionIds.size)
      // createArguments makes one placeholder per id, so three ids give a parenthesized list of
      // three ?. The same size is passed as the parameter count. The identifier is null because
      // the SQL text changes with the number of ids, so the driver does not cache it under one
      // key.
      return driver.executeQuery(null, """
          |SELECT document_version_id, ordinal, kind, source, precision, value_start, confidence
          |FROM document_date_candidate
          |WHERE document_version_id IN $versionIdsIndexes
          |ORDER BY document_version_id, ordinal
          """.trimMargin(), mapper, versionIds.size) {
            var parameterIndex = 0
            versionIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "DocumentDate.sq:selectCandidatesForVersions"
  }

  private inner class SelectDatingForVersionsQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both joined tables, so a new version or a changed user date re-runs the query.
      // Candidate writes do not, because candidates are not read here.
      driver.addListener("document_version", "document_user_date", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document_user_date", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val versionIdsIndexes = createArguments(count = versionIds.size)
      // There is no ORDER BY, so callers cannot rely on row order. Ids with no document_version
      // row are simply absent from the result.
      return driver.executeQuery(null, """
          |SELECT document_version.id, document_version.document_id, document_version.created_at,
          |       document_version.original_modified_at,
          |       document_user_date.precision AS user_precision,
          |       document_user_date.value_start AS user_value_start
          |FROM document_version
          |LEFT JOIN document_user_date ON document_user_date.document_id = document_version.document_id
          |WHERE document_version.id IN $versionIdsIndexes
          """.trimMargin(), mapper, versionIds.size) {
            var parameterIndex = 0
            versionIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "DocumentDate.sq:selectDatingForVersions"
  }

  private inner class SelectVersionsNeedingDatesQuery<out T : Any>(
    public val processor_version: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on the three tables the SQL reads. None of this class's writes emits them, so
      // inserting candidates does not by itself drop a version from this list; a matching
      // processing_job row does.
      driver.addListener("document_version", "document", "processing_job", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", "processing_job", listener = listener)
    }

    /**
     * Example with processor_version 3: a latest version whose only DOCUMENT_DATES job is at 2 is
     * returned, while one with a job at 3 or 4 is not. A version that is not its document's
     * latest, or whose document is not READY, is never returned. Raising the argument brings
     * earlier-processed versions back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_467_882_301, """
    |SELECT document_version.id
    |FROM document_version
    |JOIN document ON document.latest_version_id = document_version.id
    |WHERE document.status = 'READY'
    |    AND NOT EXISTS (
    |        SELECT 1 FROM processing_job
    |        WHERE processing_job.document_version_id = document_version.id
    |            AND processing_job.job_type = 'DOCUMENT_DATES'
    |            AND processing_job.processor_version >= ?
    |    )
    |ORDER BY document_version.created_at, document_version.id
    """.trimMargin(), mapper, 1) {
      bindLong(0, processor_version)
    }

    override fun toString(): String = "DocumentDate.sq:selectVersionsNeedingDates"
  }
}
