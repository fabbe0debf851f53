/*
 * Reads and writes one extraction report per document version through a SqlDelight driver. Each
 * select returns a Query: its execute runs the SQL and hands cursor columns, by position, to a
 * caller's mapper. The overloads without a mapper call the mapper overloads and build row classes
 * from those columns. upsertReport inserts or overwrites the row for a version, then notifies
 * listeners on extraction_report so that live queries on that table run again. The column indexes
 * in each mapper must match the column order of its SELECT.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ExtractionReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 7 are read in SELECT order. Only page_count (index 1) is read without !!, so a
   * NULL there reaches the mapper as null. A NULL in any other column throws NullPointerException.
   */
  public fun <T : Any> selectReportForVersion(document_version_id: String, mapper: (
    document_version_id: String,
    page_count: Long?,
    pages_with_text: Long,
    pages_empty: Long,
    pages_failed: Long,
    pages_images_without_text: Long,
    unit_count: Long,
    warnings: String,
  ) -> T): Query<T> = SelectReportForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * The upsert's ON CONFLICT(document_version_id) requires that column to be unique, so this query
   * yields at most one row.
   */
  public fun selectReportForVersion(document_version_id: String): Query<Extraction_report> =
      selectReportForVersion(document_version_id) { document_version_id_, page_count,
      pages_with_text, pages_empty, pages_failed, pages_images_without_text, unit_count, warnings ->
    Extraction_report(
      document_version_id_,
      page_count,
      pages_with_text,
      pages_empty,
      pages_failed,
      pages_images_without_text,
      unit_count,
      warnings
    )
  }

  /**
   * Returns the version ids that are the latest version of a READY document and have at least one
   * image page without text. They are ordered oldest created_at first, with id breaking ties. The
   * query listens on all three joined tables, so a change in document status alone makes it run
   * again.
   */
  public fun selectReadyVersionsWithImagePagesWithoutText(): Query<String> =
      Query(-1796923168, arrayOf("extraction_report", "document", "document_version"), driver,
      "ExtractionReport.sq", "selectReadyVersionsWithImagePagesWithoutText",
      """
      |SELECT extraction_report.document_version_id
      |FROM extraction_report
      |JOIN document ON document.latest_version_id = extraction_report.document_version_id
      |JOIN document_version ON document_version.id = extraction_report.document_version_id
      |WHERE document.status = 'READY' AND extraction_report.pages_images_without_text > 0
      |ORDER BY document_version.created_at, document_version.id
      """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Uses the same mapping as selectReportForVersion, plus document.id at index 8. Because the join
   * is on latest_version_id, a document's older versions never appear, even if they have reports.
   */
  public fun <T : Any> selectReportsForBrain(brain_id: String, mapper: (
    document_version_id: String,
    page_count: Long?,
    pages_with_text: Long,
    pages_empty: Long,
    pages_failed: Long,
    pages_images_without_text: Long,
    unit_count: Long,
    warnings: String,
    document_id: String,
  ) -> T): Query<T> = SelectReportsForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectReportsForBrain(brain_id: String): Query<SelectReportsForBrain> =
      selectReportsForBrain(brain_id) { document_version_id, page_count, pages_with_text,
      pages_empty, pages_failed, pages_images_without_text, unit_count, warnings, document_id ->
    SelectReportsForBrain(
      document_version_id,
      page_count,
      pages_with_text,
      pages_empty,
      pages_failed,
      pages_images_without_text,
      unit_count,
      warnings,
      document_id
    )
  }

  /**
   * Returns the driver's result for the statement, with no change.
   */
  public fun upsertReport(
    document_version_id: String,
    page_count: Long?,
    pages_with_text: Long,
    pages_empty: Long,
    pages_failed: Long,
    pages_images_without_text: Long,
    unit_count: Long,
    warnings: String,
  ): QueryResult<Long> {
    // On a conflict, all seven data columns are overwritten from excluded. A second call for the
    // same version therefore replaces the counts rather than adding to them.
    val result = driver.execute(-1636036161, """
        |INSERT INTO extraction_report(
        |    document_version_id, page_count, pages_with_text, pages_empty, pages_failed,
        |    pages_images_without_text, unit_count, warnings
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(document_version_id) DO UPDATE SET
        |    page_count = excluded.page_count,
        |    pages_with_text = excluded.pages_with_text,
        |    pages_empty = excluded.pages_empty,
        |    pages_failed = excluded.pages_failed,
        |    pages_images_without_text = excluded.pages_images_without_text,
        |    unit_count = excluded.unit_count,
        |    warnings = excluded.warnings
        """.trimMargin(), 8) {
      // The bind order must follow the INSERT column list, since placeholders are bound by
      // position. A null page_count is bound as SQL NULL.
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
      bindLong(parameterIndex++, page_count)
      bindLong(parameterIndex++, pages_with_text)
      bindLong(parameterIndex++, pages_empty)
      bindLong(parameterIndex++, pages_failed)
      bindLong(parameterIndex++, pages_images_without_text)
      bindLong(parameterIndex++, unit_count)
      bindString(parameterIndex++, warnings)
    }
    // Only extraction_report listeners are notified. Queries that also listen on document still
    // run again, because they listen on this table too.
    notifyQueries(-1636036161) { emit ->
      emit("extraction_report")
    }
    return result
  }

  private inner class SelectReportForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only to extraction_report, the only table this SELECT reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("extraction_report", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("extraction_report", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1486475451,
        """
        |SELECT extraction_report.document_version_id, extraction_report.page_count, extraction_report.pages_with_text, extraction_report.pages_empty, extraction_report.pages_failed, extraction_report.pages_images_without_text, extraction_report.unit_count, extraction_report.warnings FROM extraction_report WHERE document_version_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "ExtractionReport.sq:selectReportForVersion"
  }

  private inner class SelectReportsForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens to document, because its latest_version_id and brain_id decide which reports
     * this join returns. document_version is not read, so it is not watched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("extraction_report", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("extraction_report", "document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1645431540,
        """
        |SELECT extraction_report.document_version_id, extraction_report.page_count, extraction_report.pages_with_text, extraction_report.pages_empty, extraction_report.pages_failed, extraction_report.pages_images_without_text, extraction_report.unit_count, extraction_report.warnings, document.id AS document_id
        |FROM extraction_report
        |JOIN document ON document.latest_version_id = extraction_report.document_version_id
        |WHERE document.brain_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "ExtractionReport.sq:selectReportsForBrain"
  }
}
