/*
 * Stores detected PII spans. Each span belongs to a document version and a unit, with start and
 * end offsets, a category, the detector that found it and a confidence. Reads fetch a version's
 * spans or the spans of a set of units, both sorted by unit, then start offset, then id, so one
 * unit's spans come out in offset order. Writes insert one span, drop a version's spans, or drop
 * only DICTIONARY spans across a brain. Each write emits pii_span, so both live selects re-run. No
 * column adapter is needed, since every column is a plain string, integer or double.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PiiSpanQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectSpansForVersion(document_version_id: String, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String,
    start_offset: Long,
    end_offset: Long,
    category: String,
    detector: String,
    detector_id: String,
    detector_version: String,
    confidence: Double,
  ) -> T): Query<T> = SelectSpansForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!
    )
  }

  /**
   * Every column is read with !!, so a NULL anywhere throws while rows are mapped. confidence
   * comes back as a Double.
   */
  public fun selectSpansForVersion(document_version_id: String): Query<Pii_span> =
      selectSpansForVersion(document_version_id, ::Pii_span)

  public fun <T : Any> selectSpansForUnits(unitIds: Collection<String>, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String,
    start_offset: Long,
    end_offset: Long,
    category: String,
    detector: String,
    detector_id: String,
    detector_version: String,
    confidence: Double,
  ) -> T): Query<T> = SelectSpansForUnitsQuery(unitIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!
    )
  }

  /**
   * Filters by unit id alone, so spans of a matching unit id are returned whichever version they
   * belong to.
   */
  public fun selectSpansForUnits(unitIds: Collection<String>): Query<Pii_span> =
      selectSpansForUnits(unitIds, ::Pii_span)

  public fun insertSpan(
    id: String,
    document_version_id: String,
    unit_id: String,
    start_offset: Long,
    end_offset: Long,
    category: String,
    detector: String,
    detector_id: String,
    detector_version: String,
    confidence: Double,
  ): QueryResult<Long> {
    // To re-run detection for a version, call deleteSpansForVersion and then insertSpan for each
    // span. Doing both in one transaction sends a single notification at commit.
    val result = driver.execute(-1_372_455_093, """
        |INSERT INTO pii_span(id, document_version_id, unit_id, start_offset, end_offset, category, detector, detector_id, detector_version, confidence)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Binding is zero-based and follows the column list, ten values to match the count
          // passed to execute. Moving one bind line shifts every later value into the wrong
          // column.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, document_version_id)
          bindString(parameterIndex++, unit_id)
          bindLong(parameterIndex++, start_offset)
          bindLong(parameterIndex++, end_offset)
          bindString(parameterIndex++, category)
          bindString(parameterIndex++, detector)
          bindString(parameterIndex++, detector_id)
          bindString(parameterIndex++, detector_version)
          bindDouble(parameterIndex++, confidence)
        }
    notifyQueries(-1_372_455_093) { emit ->
      emit("pii_span")
    }
    return result
  }

  public fun deleteSpansForVersion(document_version_id: String): QueryResult<Long> {
    // Removes all spans of the version, whatever their detector.
    val result = driver.execute(1_944_208_671, """DELETE FROM pii_span WHERE document_version_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
        }
    notifyQueries(1_944_208_671) { emit ->
      emit("pii_span")
    }
    return result
  }

  /**
   * Removes the DICTIONARY-detector spans of every version of the brain's documents; spans of
   * other detectors stay.
   */
  public fun deleteDictionarySpansForBrain(brain_id: String): QueryResult<Long> {
    // Example: brain b has documents d1 and d2. Every span on any version of d1 or d2 with
    // detector DICTIONARY is deleted. Other detectors' spans on the same versions, and all spans
    // of other brains, stay.
    val result = driver.execute(-588_016_342, """
        |DELETE FROM pii_span
        |WHERE detector = 'DICTIONARY'
        |    AND document_version_id IN (
        |        SELECT document_version.id
        |        FROM document_version
        |        JOIN document ON document.id = document_version.document_id
        |        WHERE document.brain_id = ?
        |    )
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, brain_id)
        }
    notifyQueries(-588_016_342) { emit ->
      emit("pii_span")
    }
    return result
  }

  private inner class SelectSpansForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pii_span", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pii_span", listener = listener)
    }

    /**
     * Ties on unit_id and start_offset fall back to id, so spans starting at the same offset keep
     * a fixed order across runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_043_388_127, """
    |SELECT id, document_version_id, unit_id, start_offset, end_offset, category, detector, detector_id, detector_version, confidence
    |FROM pii_span
    |WHERE document_version_id = ?
    |ORDER BY unit_id, start_offset, id
    """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "PiiSpan.sq:selectSpansForVersion"
  }

  private inner class SelectSpansForUnitsQuery<out T : Any>(
    public val unitIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pii_span", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pii_span", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder count follows unitIds.size. The null identifier below keeps the driver
      // from caching SQL whose text varies with that size.
      val unitIdsIndexes = createArguments(count = unitIds.size)
      return driver.executeQuery(null, """
          |SELECT id, document_version_id, unit_id, start_offset, end_offset, category, detector, detector_id, detector_version, confidence
          |FROM pii_span
          |WHERE unit_id IN $unitIdsIndexes
          |ORDER BY unit_id, start_offset, id
          """.trimMargin(), mapper, unitIds.size) {
            var parameterIndex = 0
            unitIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "PiiSpan.sq:selectSpansForUnits"
  }
}
