/*
 * Reads and writes rows of the source_locator table through a SqlDriver, returning SQLDelight
 * Query objects for lookups and running inserts directly. Each lookup has two public forms: a
 * generic one whose mapper gets the ten columns read by position from the cursor, and an overload
 * that builds a Source_locator from the same values. Both forms hand back a private inner Query
 * subclass that keeps the bound arguments and runs its SQL only when the Query is executed. Every
 * Query listens on the "source_locator" table name. insertLocator notifies that same name after
 * writing, so live queries re-run after each insert.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl gives these methods the protected driver plus notifyQueries, and lets
 * callers wrap several calls in one transaction.
 */
public class SourceLocatorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the locators of one unit, ordered by locator_type and then id. Columns are read by
   * fixed position 0 to 9, so the mapper's parameter order must match the SELECT list in
   * SelectLocatorsForUnitQuery. Only range_start and range_end may be null. Every other column
   * goes through !!, so a NULL stored there throws when the row is mapped.
   */
  public fun <T : Any> selectLocatorsForUnit(unit_id: String, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String,
    locator_type: String,
    raw_value: String,
    normalized_value: String,
    range_start: Long?,
    range_end: Long?,
    confidence: Double,
    origin: String,
  ) -> T): Query<T> = SelectLocatorsForUnitQuery(unit_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Keeps the column order of the generic form. The lambda's third parameter is named unit_id_ so
   * it does not shadow the method's unit_id argument.
   */
  public fun selectLocatorsForUnit(unit_id: String): Query<Source_locator> =
      selectLocatorsForUnit(unit_id) { id, document_version_id, unit_id_, locator_type, raw_value,
      normalized_value, range_start, range_end, confidence, origin ->
    Source_locator(
      id,
      document_version_id,
      unit_id_,
      locator_type,
      raw_value,
      normalized_value,
      range_start,
      range_end,
      confidence,
      origin
    )
  }

  /**
   * Same row shape as selectLocatorsForUnit, but it matches any id in the collection and orders by
   * unit_id first. If the collection holds a repeated id, it is bound to two placeholders, yet
   * each stored row is still returned once because IN only tests membership.
   */
  public fun <T : Any> selectLocatorsForUnits(unit_id: Collection<String>, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String,
    locator_type: String,
    raw_value: String,
    normalized_value: String,
    range_start: Long?,
    range_end: Long?,
    confidence: Double,
    origin: String,
  ) -> T): Query<T> = SelectLocatorsForUnitsQuery(unit_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Builds one Source_locator per row from the multi-unit lookup, using the same positional
   * mapping.
   */
  public fun selectLocatorsForUnits(unit_id: Collection<String>): Query<Source_locator> =
      selectLocatorsForUnits(unit_id) { id, document_version_id, unit_id_, locator_type, raw_value,
      normalized_value, range_start, range_end, confidence, origin ->
    Source_locator(
      id,
      document_version_id,
      unit_id_,
      locator_type,
      raw_value,
      normalized_value,
      range_start,
      range_end,
      confidence,
      origin
    )
  }

  /**
   * Returns every locator of one document version, grouped by unit_id and then locator_type and
   * id, so rows of one unit come out together.
   */
  public fun <T : Any> selectLocatorsForVersion(document_version_id: String, mapper: (
    id: String,
    document_version_id: String,
    unit_id: String,
    locator_type: String,
    raw_value: String,
    normalized_value: String,
    range_start: Long?,
    range_end: Long?,
    confidence: Double,
    origin: String,
  ) -> T): Query<T> = SelectLocatorsForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The lambda names its second parameter document_version_id_ to avoid clashing with the method
   * argument of the same name.
   */
  public fun selectLocatorsForVersion(document_version_id: String): Query<Source_locator> =
      selectLocatorsForVersion(document_version_id) { id, document_version_id_, unit_id,
      locator_type, raw_value, normalized_value, range_start, range_end, confidence, origin ->
    Source_locator(
      id,
      document_version_id_,
      unit_id,
      locator_type,
      raw_value,
      normalized_value,
      range_start,
      range_end,
      confidence,
      origin
    )
  }

  /**
   * Exact lookup: a row is returned only when version, type and normalized_value all equal the
   * given strings, ordered by id.
   */
  public fun <T : Any> selectLocatorsByValue(
    document_version_id: String,
    locator_type: String,
    normalized_value: String,
    mapper: (
      id: String,
      document_version_id: String,
      unit_id: String,
      locator_type: String,
      raw_value: String,
      normalized_value: String,
      range_start: Long?,
      range_end: Long?,
      confidence: Double,
      origin: String,
    ) -> T,
  ): Query<T> = SelectLocatorsByValueQuery(document_version_id, locator_type, normalized_value) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Overload that maps the exact-value lookup to Source_locator; the trailing underscores on
   * locator_type_ and normalized_value_ keep the method arguments visible.
   */
  public fun selectLocatorsByValue(
    document_version_id: String,
    locator_type: String,
    normalized_value: String,
  ): Query<Source_locator> = selectLocatorsByValue(document_version_id, locator_type,
      normalized_value) { id, document_version_id_, unit_id, locator_type_, raw_value, normalized_value_,
      range_start, range_end, confidence, origin ->
    Source_locator(
      id,
      document_version_id_,
      unit_id,
      locator_type_,
      raw_value,
      normalized_value_,
      range_start,
      range_end,
      confidence,
      origin
    )
  }

  /**
   * Substring lookup within one version and type. A row matches when the given value occurs
   * anywhere inside normalized_value; for example "c-1" matches "abc-12" because instr returns 3.
   * It compares raw_value only through normalized_value, never the raw text.
   */
  public fun <T : Any> selectLocatorsContaining(
    document_version_id: String,
    locator_type: String,
    value: String,
    mapper: (
      id: String,
      document_version_id: String,
      unit_id: String,
      locator_type: String,
      raw_value: String,
      normalized_value: String,
      range_start: Long?,
      range_end: Long?,
      confidence: Double,
      origin: String,
    ) -> T,
  ): Query<T> = SelectLocatorsContainingQuery(document_version_id, locator_type, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The argument is named value_ here while the generic form calls it value; both end up bound as
   * the third SQL parameter.
   */
  public fun selectLocatorsContaining(
    document_version_id: String,
    locator_type: String,
    value_: String,
  ): Query<Source_locator> = selectLocatorsContaining(document_version_id, locator_type, value_) {
      id, document_version_id_, unit_id, locator_type_, raw_value, normalized_value, range_start,
      range_end, confidence, origin ->
    Source_locator(
      id,
      document_version_id_,
      unit_id,
      locator_type_,
      raw_value,
      normalized_value,
      range_start,
      range_end,
      confidence,
      origin
    )
  }

  /**
   * Range lookup within one version and type. The given range_start is bound against the row's
   * range_start with <=, and the given range_end against the row's range_end with >=. For
   * arguments 10 and 20, a row 5..25 is returned and a row 12..18 is not. A null argument, or a
   * row whose range column is NULL, makes the comparison NULL, so no row matches.
   */
  public fun <T : Any> selectLocatorsOverlappingRange(
    document_version_id: String,
    locator_type: String,
    range_start: Long?,
    range_end: Long?,
    mapper: (
      id: String,
      document_version_id: String,
      unit_id: String,
      locator_type: String,
      raw_value: String,
      normalized_value: String,
      range_start: Long?,
      range_end: Long?,
      confidence: Double,
      origin: String,
    ) -> T,
  ): Query<T> = SelectLocatorsOverlappingRangeQuery(document_version_id, locator_type, range_start,
      range_end) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getDouble(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Maps range-lookup rows to Source_locator. The lambda renames the range columns to range_start_
   * and range_end_ so they do not hide the method's range arguments.
   */
  public fun selectLocatorsOverlappingRange(
    document_version_id: String,
    locator_type: String,
    range_start: Long?,
    range_end: Long?,
  ): Query<Source_locator> = selectLocatorsOverlappingRange(document_version_id, locator_type,
      range_start, range_end) { id, document_version_id_, unit_id, locator_type_, raw_value,
      normalized_value, range_start_, range_end_, confidence, origin ->
    Source_locator(
      id,
      document_version_id_,
      unit_id,
      locator_type_,
      raw_value,
      normalized_value,
      range_start_,
      range_end_,
      confidence,
      origin
    )
  }

  /**
   * MAX over no rows still yields one row holding NULL. The mapper therefore gets null when the
   * version and type have no locators, or when every matching range_end is NULL.
   */
  public fun <T : Any> selectMaxRangeEndForVersion(
    document_version_id: String,
    locator_type: String,
    mapper: (max_range_end: Long?) -> T,
  ): Query<T> = SelectMaxRangeEndForVersionQuery(document_version_id, locator_type) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the single nullable maximum in the SelectMaxRangeEndForVersion result type.
   */
  public fun selectMaxRangeEndForVersion(document_version_id: String, locator_type: String):
      Query<SelectMaxRangeEndForVersion> = selectMaxRangeEndForVersion(document_version_id,
      locator_type) { max_range_end ->
    SelectMaxRangeEndForVersion(
      max_range_end
    )
  }

  /**
   * Inserts one locator row and returns the driver's QueryResult for the statement. Nulls are
   * accepted only for range_start and range_end, matching the nullable columns the selects read
   * back.
   */
  public fun insertLocator(
    id: String,
    document_version_id: String,
    unit_id: String,
    locator_type: String,
    raw_value: String,
    normalized_value: String,
    range_start: Long?,
    range_end: Long?,
    confidence: Double,
    origin: String,
  ): QueryResult<Long> {
    // The same numeric identifier is passed here and to notifyQueries below. The last argument,
    // 10, is the number of placeholders bound in the block.
    val result = driver.execute(-475009881, """
        |INSERT INTO source_locator(
        |    id, document_version_id, unit_id, locator_type, raw_value, normalized_value,
        |    range_start, range_end, confidence, origin
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes are zero-based and follow the column list of the INSERT, so reordering
          // either side silently stores values in the wrong columns.
          bindString(0, id)
          bindString(1, document_version_id)
          bindString(2, unit_id)
          bindString(3, locator_type)
          bindString(4, raw_value)
          bindString(5, normalized_value)
          // bindLong accepts null, which stores SQL NULL for an open range.
          bindLong(6, range_start)
          bindLong(7, range_end)
          bindDouble(8, confidence)
          bindString(9, origin)
        }
    // Runs only after execute returns. If the insert throws, for example on a constraint failure,
    // no listener is told of a change.
    notifyQueries(-475009881) { emit ->
      emit("source_locator")
    }
    return result
  }

  /**
   * Inner class so it can reach the outer driver; it holds the unit id for re-execution whenever a
   * listener asks the Query to refresh.
   */
  private inner class SelectLocatorsForUnitQuery<out T : Any>(
    public val unit_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name rather than on this query, so any change announced for
     * "source_locator" reaches this listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * Single placeholder bound to unit_id; the ORDER BY makes the row order stable for the same
     * data.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2018034430, """
    |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator WHERE unit_id = ? ORDER BY locator_type, id
    """.trimMargin(), mapper, 1) {
      bindString(0, unit_id)
    }

    /**
     * The label names the query source file and query for logging.
     */
    override fun toString(): String = "SourceLocator.sq:selectLocatorsForUnit"
  }

  /**
   * Keeps the whole collection, so each execution re-reads its current size and contents.
   */
  private inner class SelectLocatorsForUnitsQuery<out T : Any>(
    public val unit_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on every execution so it always matches the collection's
     * current size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments produces one "?" per element in parentheses, for example "(?, ?, ?)" for
      // three ids.
      val unit_idIndexes = createArguments(count = unit_id.size)
      // No identifier is passed because the SQL text changes with the collection size, so one
      // fixed statement key cannot stand for every variant.
      return driver.executeQuery(null, """
          |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator WHERE unit_id IN $unit_idIndexes ORDER BY unit_id, locator_type, id
          """.trimMargin(), mapper, unit_id.size) {
            // Binds ids in the collection's iteration order, with index 0 for the first id,
            // matching the placeholders left to right.
            unit_id.forEachIndexed { index, unit_id_ ->
              bindString(index, unit_id_)
            }
          }
    }

    override fun toString(): String = "SourceLocator.sq:selectLocatorsForUnits"
  }

  /**
   * Holds the version id that is rebound each time the query runs.
   */
  private inner class SelectLocatorsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * Orders by unit_id before locator_type and id, unlike the single-unit query, which has no
     * need to group by unit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1050277602, """
    |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator WHERE document_version_id = ? ORDER BY unit_id, locator_type, id
    """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "SourceLocator.sq:selectLocatorsForVersion"
  }

  /**
   * Stores the three exact-match arguments for re-execution.
   */
  private inner class SelectLocatorsByValueQuery<out T : Any>(
    public val document_version_id: String,
    public val locator_type: String,
    public val normalized_value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * All three conditions are equality tests joined by AND; a difference in any one of them
     * excludes the row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1271191445, """
    |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator
    |WHERE document_version_id = ? AND locator_type = ? AND normalized_value = ?
    |ORDER BY id
    """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindString(1, locator_type)
      bindString(2, normalized_value)
    }

    override fun toString(): String = "SourceLocator.sq:selectLocatorsByValue"
  }

  /**
   * Stores the substring to look for along with the version and type.
   */
  private inner class SelectLocatorsContainingQuery<out T : Any>(
    public val document_version_id: String,
    public val locator_type: String,
    public val value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * instr returns the 1-based position of the first occurrence, or 0 when absent, so "> 0" means
     * the value occurs somewhere in normalized_value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1890285533, """
    |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator
    |WHERE document_version_id = ? AND locator_type = ? AND instr(normalized_value, ?) > 0
    |ORDER BY id
    """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindString(1, locator_type)
      bindString(2, value)
    }

    override fun toString(): String = "SourceLocator.sq:selectLocatorsContaining"
  }

  /**
   * Stores the two range bounds as nullable Longs because bindLong takes null.
   */
  private inner class SelectLocatorsOverlappingRangeQuery<out T : Any>(
    public val document_version_id: String,
    public val locator_type: String,
    public val range_start: Long?,
    public val range_end: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * Results are ordered by range_start and then by id, so rows with equal starts keep a stable
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1308350317, """
    |SELECT source_locator.id, source_locator.document_version_id, source_locator.unit_id, source_locator.locator_type, source_locator.raw_value, source_locator.normalized_value, source_locator.range_start, source_locator.range_end, source_locator.confidence, source_locator.origin FROM source_locator
    |WHERE document_version_id = ? AND locator_type = ? AND range_start <= ? AND range_end >= ?
    |ORDER BY range_start, id
    """.trimMargin(), mapper, 4) {
      bindString(0, document_version_id)
      bindString(1, locator_type)
      // Parameter 2 is the row's range_start bound, and parameter 3 is the row's range_end bound.
      bindLong(2, range_start)
      bindLong(3, range_end)
    }

    override fun toString(): String = "SourceLocator.sq:selectLocatorsOverlappingRange"
  }

  /**
   * Holds the version and type for the aggregate query.
   */
  private inner class SelectMaxRangeEndForVersionQuery<out T : Any>(
    public val document_version_id: String,
    public val locator_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source_locator", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source_locator", listener = listener)
    }

    /**
     * Always returns exactly one row, since MAX without GROUP BY aggregates every matching row
     * into one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(253028671, """
    |SELECT MAX(range_end) FROM source_locator WHERE document_version_id = ? AND locator_type = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, document_version_id)
      bindString(1, locator_type)
    }

    override fun toString(): String = "SourceLocator.sq:selectMaxRangeEndForVersion"
  }
}
