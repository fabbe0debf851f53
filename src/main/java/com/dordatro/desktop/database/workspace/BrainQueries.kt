/*
 * Reads and writes rows of the brain table through a SqlDriver, converting the Instant columns to
 * and from stored Long values with the Brain.Adapter given to the constructor. Read methods return
 * Query objects that run their SQL only when executed, and that re-run for listeners registered on
 * the "brain" table. Every write calls driver.execute and then notifyQueries with the table names
 * it touches, which is how those listeners learn of changes. deleteBrain also notifies listeners
 * on eight other tables, so queries watching those tables refresh after a brain is removed.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.time.Instant

/**
 * The adapter is the only path between Instant and the stored Long for all three time columns, so
 * its encode and decode must match for written values to read back unchanged.
 */
@StabilityInferred(parameters = 0)
class BrainQueries(
  driver: SqlDriver,
  private val brainAdapter: Brain.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 5 follow the SELECT column order in SelectBrainByIdQuery; the !! calls
   * throw if a non-null column comes back NULL, while a NULL last_opened_at stays null instead of
   * being decoded.
   */
  public fun <T : Any> selectBrainById(id: String, mapper: (
    id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = SelectBrainByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  /**
   * Passing ::Brain works because the mapper parameters are in the same order and types as Brain's
   * constructor.
   */
  public fun selectBrainById(id: String): Query<Brain> = selectBrainById(id, ::Brain)

  /**
   * Pinned rows come first, then the more recently opened, then the more recently updated; id
   * breaks remaining ties so the order is stable, e.g. two unpinned brains opened at the same
   * instant fall back to updated_at and then to id.
   */
  public fun <T : Any> selectBrainsForWorkspace(mapper: (
    id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = Query(670_016_246, arrayOf("brain"), driver, "Brain.sq",
      "selectBrainsForWorkspace", """
  |SELECT id, name, is_pinned, created_at, updated_at, last_opened_at
  |FROM brain
  |ORDER BY is_pinned DESC, last_opened_at DESC, updated_at DESC, id ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  public fun selectBrainsForWorkspace(): Query<Brain> = selectBrainsForWorkspace(::Brain)

  public fun <T : Any> selectPinnedBrains(limit: Long, mapper: (
    id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = SelectPinnedBrainsQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  public fun selectPinnedBrains(limit: Long): Query<Brain> = selectPinnedBrains(limit, ::Brain)

  /**
   * COUNT(*) returns exactly one row even on an empty table, so the !! sees 0 rather than NULL.
   */
  public fun countPinned(): Query<Long> = Query(1_147_378_678, arrayOf("brain"), driver, "Brain.sq",
      "countPinned", """
  |SELECT COUNT(*)
  |FROM brain
  |WHERE is_pinned = 1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertBrain(
    id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ): QueryResult<Long> {
    val result = driver.execute(-813632020, """
        |INSERT INTO brain(id, name, is_pinned, created_at, updated_at, last_opened_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Positions are bound 0 to 5 in the order of the INSERT column list; reordering these
          // calls would store values in the wrong columns.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindBoolean(parameterIndex++, is_pinned)
          bindLong(parameterIndex++, brainAdapter.created_atAdapter.encode(created_at))
          bindLong(parameterIndex++, brainAdapter.updated_atAdapter.encode(updated_at))
          // A null last_opened_at binds SQL NULL and skips the adapter.
          bindLong(parameterIndex++, last_opened_at?.let{ brainAdapter.last_opened_atAdapter.encode(it) })
        }
    // Notification runs after the insert, so listening queries re-run against data that already
    // holds the new row.
    notifyQueries(-813632020) { emit -> emit("brain") }
    return result
  }

  public fun updateBrainName(
    name: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // updated_at is written along with the name, which moves the brain within the updated_at
    // tie-break of both list queries.
    val result = driver.execute(1412262535, """
        |UPDATE brain
        |SET name = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, brainAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, id)
        }
    notifyQueries(1412262535) { emit -> emit("brain") }
    return result
  }

  /**
   * Only is_pinned changes here, so updated_at keeps its old value.
   */
  public fun setPinned(is_pinned: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(313769161, """
        |UPDATE brain
        |SET is_pinned = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindBoolean(parameterIndex++, is_pinned)
          bindString(parameterIndex++, id)
        }
    notifyQueries(313769161) { emit -> emit("brain") }
    return result
  }

  /**
   * Passing null clears last_opened_at, and the workspace list then orders that brain by
   * updated_at and id alone.
   */
  public fun updateLastOpenedAt(last_opened_at: Instant?, id: String): QueryResult<Long> {
    val result = driver.execute(1076718988, """
        |UPDATE brain
        |SET last_opened_at = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++,
              last_opened_at?.let{ brainAdapter.last_opened_atAdapter.encode(it) })
          bindString(parameterIndex++, id)
        }
    notifyQueries(1076718988) { emit -> emit("brain") }
    return result
  }

  public fun deleteBrain(id: String): QueryResult<Long> {
    // The statement matches at most the rows with this id; an unknown id changes nothing but still
    // triggers the notifications below.
    val result = driver.execute(-1832306118, """
        |DELETE FROM brain
        |WHERE id = ?
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    // Every listed table is notified, so listeners on any of them re-run even when none of their
    // rows changed.
    notifyQueries(-1832306118) { emit ->
      emit("auto_sync_document")
      emit("auto_sync_folder")
      emit("brain")
      emit("chat_pin")
      emit("chat_thread_brain")
      emit("document")
      emit("pii_dictionary_entry")
      emit("source")
      emit("team_brain_catch_up")
    }
    return result
  }

  /**
   * The listener is attached to the whole brain table, so this query re-runs after any brain
   * write, not only writes to this id.
   */
  private inner class SelectBrainByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("brain", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-337225477, """
    |SELECT id, name, is_pinned, created_at, updated_at, last_opened_at
    |FROM brain
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Brain.sq:selectBrainById"
  }

  /**
   * limit is bound as a parameter; with five pinned brains and limit 3, the three most recently
   * opened are returned.
   */
  private inner class SelectPinnedBrainsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("brain", listener = listener)
    }

    /**
     * The WHERE clause uses the same is_pinned = 1 test as countPinned, so the count is the
     * largest number of rows this query can return.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1805331522, """
    |SELECT id, name, is_pinned, created_at, updated_at, last_opened_at
    |FROM brain
    |WHERE is_pinned = 1
    |ORDER BY last_opened_at DESC, updated_at DESC, id ASC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Brain.sq:selectPinnedBrains"
  }
}
