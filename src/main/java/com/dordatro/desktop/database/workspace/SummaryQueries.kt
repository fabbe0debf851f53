/*
 * Reads and writes rows of the summary table through a SqlDriver, turning each cursor row into
 * either a caller-supplied value or a Summary. Each public select returns a Query object. A
 * private inner class holds that query's bound arguments, runs its SQL on execute and registers
 * listeners on the tables it reads. The insert and delete methods run their statement directly and
 * then notify listeners of the summary table, so a live select query re-runs after either one. The
 * SELECT lists, the cursor indexes and the mapper parameters share one column order, so they must
 * change together.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl so that callers can group inserts and deletes in one transaction, and so
 * that notifyQueries is available to the write methods.
 */
@StabilityInferred(parameters = 0)
class SummaryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 10, in the order of the SELECT list. Every column except
   * unit_id is forced non-null with !!, so a NULL in any other column throws when the row is
   * mapped, not when the query is built. Rows come ordered by level, then unit_id, then id; in
   * SQLite a NULL unit_id sorts before any value within its level.
   */
  public fun <T : Any> selectSummariesForVersion(document_version_id: String, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String?,
    level: String,
    method: String,
    text: String,
    source_unit_ids: String,
    source_hash: String,
    sentence_count: Long,
    summarizer_version: String,
    created_at: Long,
  ) -> T): Query<T> = SelectSummariesForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Wraps the generic overload with a mapper that passes the eleven columns straight to the
   * Summary constructor. The name document_version_id_ keeps the lambda parameter from shadowing
   * the method parameter.
   */
  public fun selectSummariesForVersion(document_version_id: String): Query<Summary> =
      selectSummariesForVersion(document_version_id) { id, document_version_id_, unit_id, level,
      method, text, source_unit_ids, source_hash, sentence_count, summarizer_version, created_at ->
    Summary(
      id,
      document_version_id_,
      unit_id,
      level,
      method,
      text,
      source_unit_ids,
      source_hash,
      sentence_count,
      summarizer_version,
      created_at
    )
  }

  /**
   * Returns only SECTION rows of the version whose unit_id is in unitIds, ordered by unit_id. Unit
   * ids with no stored summary are simply missing from the result. A unit id listed twice does not
   * duplicate rows, because IN only tests membership.
   */
  public fun <T : Any> selectSectionSummaries(document_version_id: String, unitIds: Collection<String>,
      mapper: (
    id: String,
    document_version_id: String,
    unit_id: String?,
    level: String,
    method: String,
    text: String,
    source_unit_ids: String,
    source_hash: String,
    sentence_count: Long,
    summarizer_version: String,
    created_at: Long,
  ) -> T): Query<T> = SelectSectionSummariesQuery(document_version_id, unitIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * The query object keeps the unitIds collection and reads it again on each execute, so changing
   * a mutable collection afterwards changes what later executions bind.
   */
  public fun selectSectionSummaries(document_version_id: String, unitIds: Collection<String>): Query<Summary> =
      selectSectionSummaries(document_version_id, unitIds) { id, document_version_id_, unit_id, level,
      method, text, source_unit_ids, source_hash, sentence_count, summarizer_version, created_at ->
    Summary(
      id,
      document_version_id_,
      unit_id,
      level,
      method,
      text,
      source_unit_ids,
      source_hash,
      sentence_count,
      summarizer_version,
      created_at
    )
  }

  /**
   * LIMIT 1 in the SQL makes this Query yield zero or one row for the version.
   */
  public fun <T : Any> selectDocumentSummary(document_version_id: String, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String?,
    level: String,
    method: String,
    text: String,
    source_unit_ids: String,
    source_hash: String,
    sentence_count: Long,
    summarizer_version: String,
    created_at: Long,
  ) -> T): Query<T> = SelectDocumentSummaryQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!
    )
  }

  public fun selectDocumentSummary(document_version_id: String): Query<Summary> =
      selectDocumentSummary(document_version_id) { id, document_version_id_, unit_id, level, method,
      text, source_unit_ids, source_hash, sentence_count, summarizer_version, created_at ->
    Summary(
      id,
      document_version_id_,
      unit_id,
      level,
      method,
      text,
      source_unit_ids,
      source_hash,
      sentence_count,
      summarizer_version,
      created_at
    )
  }

  /**
   * COUNT(*) always returns exactly one row, so the !! cannot fail here; a version with no
   * summaries yields 0.
   */
  public fun countSummariesForVersion(document_version_id: String): Query<Long> = CountSummariesForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Yields only version ids. A document whose DOCUMENT summary was written under a different
   * summarizer_version counts as needing a new one.
   */
  public fun selectReadyVersionsNeedingSummaries(summarizer_version: String): Query<String> =
      SelectReadyVersionsNeedingSummariesQuery(summarizer_version) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertSummary(
    id: String,
    document_version_id: String,
    unit_id: String?,
    level: String,
    method: String,
    text: String,
    source_unit_ids: String,
    source_hash: String,
    sentence_count: Long,
    summarizer_version: String,
    created_at: Long,
  ): QueryResult<Long> {
    // Binds the eleven values in the same order as the column list; unit_id may be null. The
    // result is the number of rows changed, as the driver reports it.
    val result = driver.execute(1_039_379_884, """
        |INSERT INTO summary(
        |    id, document_version_id, unit_id, level, method, text, source_unit_ids, source_hash,
        |    sentence_count, summarizer_version, created_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // parameterIndex starts at 0 and is post-incremented, so id is bound at index 0 and
          // created_at at index 10.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, document_version_id)
          bindString(parameterIndex++, unit_id)
          bindString(parameterIndex++, level)
          bindString(parameterIndex++, method)
          bindString(parameterIndex++, text)
          bindString(parameterIndex++, source_unit_ids)
          bindString(parameterIndex++, source_hash)
          bindLong(parameterIndex++, sentence_count)
          bindString(parameterIndex++, summarizer_version)
          bindLong(parameterIndex++, created_at)
        }
    // Runs only after the statement returns; if execute throws, no listener is told. Emitting
    // summary reaches every query class in this file, since each registers on that table. Inside a
    // transaction, TransacterImpl holds the notification until commit.
    notifyQueries(1_039_379_884) { emit ->
      emit("summary")
    }
    return result
  }

  /**
   * Removes every summary of the version at all levels, SECTION and DOCUMENT alike. A version with
   * no summaries deletes 0 rows and still notifies listeners.
   */
  public fun deleteSummariesForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(-1_760_357_753, """DELETE FROM summary WHERE document_version_id = ?""",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
        }
    notifyQueries(-1_760_357_753) { emit ->
      emit("summary")
    }
    return result
  }

  /**
   * Declared inner so it can use the outer driver. Its document_version_id is bound again on every
   * execute, so a re-run after a notification reads fresh rows for the same version.
   */
  private inner class SelectSummariesForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on summary alone is enough, because the SQL reads no other table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("summary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(305_846_166,
        """SELECT summary.id, summary.document_version_id, summary.unit_id, summary.level, summary.method, summary.text, summary.source_unit_ids, summary.source_hash, summary.sentence_count, summary.summarizer_version, summary.created_at FROM summary WHERE document_version_id = ? ORDER BY level, unit_id, id""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "Summary.sq:selectSummariesForVersion"
  }

  private inner class SelectSectionSummariesQuery<out T : Any>(
    public val document_version_id: String,
    public val unitIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("summary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds the IN placeholder list from the current size. For example, three
      // unit ids give three placeholders and 4 parameters in all, the first being
      // document_version_id.
      val unitIdsIndexes = createArguments(count = unitIds.size)
      // No statement identifier is passed, because the SQL text varies with the number of unit
      // ids, so one cached statement could not serve every size.
      return driver.executeQuery(null,
          """SELECT summary.id, summary.document_version_id, summary.unit_id, summary.level, summary.method, summary.text, summary.source_unit_ids, summary.source_hash, summary.sentence_count, summary.summarizer_version, summary.created_at FROM summary WHERE document_version_id = ? AND level = 'SECTION' AND unit_id IN $unitIdsIndexes ORDER BY unit_id""",
          mapper, 1 + unitIds.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, document_version_id)
            // Binds unit ids in the collection's iteration order at indexes 1 onward, matching the
            // placeholders built above.
            unitIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "Summary.sq:selectSectionSummaries"
  }

  private inner class SelectDocumentSummaryQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("summary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(261_294_446,
        """SELECT summary.id, summary.document_version_id, summary.unit_id, summary.level, summary.method, summary.text, summary.source_unit_ids, summary.source_hash, summary.sentence_count, summary.summarizer_version, summary.created_at FROM summary WHERE document_version_id = ? AND level = 'DOCUMENT' LIMIT 1""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "Summary.sq:selectDocumentSummary"
  }

  /**
   * The mapper receives the cursor on the single count row, reading column 0.
   */
  private inner class CountSummariesForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("summary", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(388_112_325, """SELECT COUNT(*) FROM summary WHERE document_version_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "Summary.sq:countSummariesForVersion"
  }

  private inner class SelectReadyVersionsNeedingSummariesQuery<out T : Any>(
    public val summarizer_version: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on document_version, document and summary because the SQL reads all three. A
     * change reported on any of them, such as a status change, a new latest version or a new
     * summary, re-runs the query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", "document", "summary", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", "summary", listener = listener)
    }

    // Latest versions of READY documents that lack a document-level summary from the given summarizer version.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_113_535_431,
        """
    |SELECT document_version.id
    |FROM document_version
    |JOIN document ON document.latest_version_id = document_version.id
    |WHERE document.status = 'READY'
    |    AND NOT EXISTS (
    |        SELECT 1 FROM summary
    |        WHERE summary.document_version_id = document_version.id
    |            AND summary.level = 'DOCUMENT'
    |            AND summary.summarizer_version = ?
    |    )
    |ORDER BY document_version.created_at, document_version.id
    """.trimMargin(), mapper, 1) {
      // The single placeholder is the summarizer_version inside NOT EXISTS. Results come oldest
      // first by document_version.created_at, with id breaking ties so the order stays stable
      // across runs.
      var parameterIndex = 0
      bindString(parameterIndex++, summarizer_version)
    }

    override fun toString(): String = "Summary.sq:selectReadyVersionsNeedingSummaries"
  }
}
