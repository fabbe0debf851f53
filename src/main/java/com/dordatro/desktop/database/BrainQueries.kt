/*
 * Reads and writes rows of the `brain` table through a `SqlDriver`, converting the timestamp
 * columns between `Instant` and `Long` with the adapters in `Brain.Adapter`. Each read returns a
 * `Query` that runs its SQL only when executed. A read's listeners subscribe to the `brain` table,
 * so callers watching it hear of changes. Each write runs at once and then calls `notifyQueries`
 * with the table names it affects, which re-triggers those listeners. Every select has a generic
 * overload taking a mapper and a shorter overload that builds `Brain` directly. Cursor positions 0
 * to 6 must stay in step with the column order of each SELECT list.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * `TransacterImpl` supplies `notifyQueries` and transaction support on top of `driver`;
 * `brainAdapter` is the only place timestamps are encoded and decoded, so reads and writes must
 * use the same adapter to round-trip values.
 */
public class BrainQueries(
  driver: SqlDriver,
  private val brainAdapter: Brain.Adapter,
) : TransacterImpl(driver) {
  /**
   * `!!` on columns 0 to 5 assumes those columns are never NULL. Column 6 goes through `let`, so a
   * NULL `last_opened_at` reaches the mapper as null instead of being passed to the decoder.
   */
  public fun <T : Any> selectBrainById(id: String, mapper: (
    id: String,
    workspace_id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = SelectBrainByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  /**
   * `::Brain` is used as the mapper, so the `Brain` constructor must take its parameters in the
   * same order and types as the mapper signature above.
   */
  public fun selectBrainById(id: String): Query<Brain> = selectBrainById(id, ::Brain)

  public fun <T : Any> selectBrainsForWorkspace(workspace_id: String, mapper: (
    id: String,
    workspace_id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ) -> T): Query<T> = SelectBrainsForWorkspaceQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  public fun selectBrainsForWorkspace(workspace_id: String): Query<Brain> =
      selectBrainsForWorkspace(workspace_id, ::Brain)

  /**
   * `limit` is bound into the SQL `LIMIT` clause, so at most that many pinned rows come back.
   */
  public fun <T : Any> selectPinnedBrains(
    workspace_id: String,
    limit: Long,
    mapper: (
      id: String,
      workspace_id: String,
      name: String,
      is_pinned: Boolean,
      created_at: Instant,
      updated_at: Instant,
      last_opened_at: Instant?,
    ) -> T
  ): Query<T> = SelectPinnedBrainsQuery(workspace_id, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      brainAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      brainAdapter.updated_atAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)?.let { brainAdapter.last_opened_atAdapter.decode(it) }
    )
  }

  public fun selectPinnedBrains(workspace_id: String, limit: Long): Query<Brain> =
      selectPinnedBrains(workspace_id, limit, ::Brain)

  /**
   * `COUNT(*)` without `GROUP BY` yields exactly one row, so `getLong(0)` is never null here; a
   * workspace with no pinned brains gives 0.
   */
  public fun countPinned(workspace_id: String): Query<Long> = CountPinnedQuery(workspace_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  public fun insertBrain(
    id: String,
    workspace_id: String,
    name: String,
    is_pinned: Boolean,
    created_at: Instant,
    updated_at: Instant,
    last_opened_at: Instant?,
  ): QueryResult<Long> {
    // The integer key identifies this statement to the driver and is reused in `notifyQueries`
    // below; the final 7 is the number of placeholders the binder fills.
    val result = driver.execute(-2146175053,
        """
    |INSERT INTO brain(id, workspace_id, name, is_pinned, created_at, updated_at, last_opened_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
      // Bind positions start at 0 and follow the `?` order in the SQL, so reordering these calls
      // would write values into the wrong columns.
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, workspace_id)
      bindString(parameterIndex++, name)
      bindBoolean(parameterIndex++, is_pinned)
      bindLong(parameterIndex++, brainAdapter.created_atAdapter.encode(created_at))
      bindLong(parameterIndex++, brainAdapter.updated_atAdapter.encode(updated_at))
      // A null `last_opened_at` binds SQL NULL, matching how the selects read column 6 as
      // optional.
      bindLong(parameterIndex++, last_opened_at?.let { brainAdapter.last_opened_atAdapter.encode(it) })
    }
    // Notification happens after the insert runs, so listening queries re-execute and see the new
    // row.
    notifyQueries(-2146175053) { emit ->
      emit("brain")
    }
    return result
  }

  public fun updateBrainName(
    name: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // `updated_at` is supplied by the caller rather than set in SQL. An `id` with no matching row
    // changes nothing but still notifies listeners.
    val result = driver.execute(-1672728370,
        """
    |UPDATE brain
    |SET name = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
      bindLong(parameterIndex++, brainAdapter.updated_atAdapter.encode(updated_at))
      bindString(parameterIndex++, id)
    }
    notifyQueries(-1672728370) { emit ->
      emit("brain")
    }
    return result
  }

  /**
   * Unlike `updateBrainName`, this leaves `updated_at` unchanged, so pinning does not move a brain
   * in orderings that use `updated_at`.
   */
  public fun setPinned(is_pinned: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(-237337520,
        """
    |UPDATE brain
    |SET is_pinned = ?
    |WHERE id = ?
    """.trimMargin(), 2) {
      var parameterIndex = 0
      bindBoolean(parameterIndex++, is_pinned)
      bindString(parameterIndex++, id)
    }
    notifyQueries(-237337520) { emit ->
      emit("brain")
    }
    return result
  }

  /**
   * Passing null clears `last_opened_at`, which moves that brain behind opened ones among equally
   * pinned brains in `selectBrainsForWorkspace`, where SQLite sorts NULL lowest.
   */
  public fun updateLastOpenedAt(last_opened_at: Instant?, id: String): QueryResult<Long> {
    val result = driver.execute(-177132059,
        """
    |UPDATE brain
    |SET last_opened_at = ?
    |WHERE id = ?
    """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, last_opened_at?.let { brainAdapter.last_opened_atAdapter.encode(it) })
      bindString(parameterIndex++, id)
    }
    notifyQueries(-177132059) { emit ->
      emit("brain")
    }
    return result
  }

  public fun deleteBrain(id: String): QueryResult<Long> {
    val result = driver.execute(1130118145, """
    |DELETE FROM brain
    |WHERE id = ?
    """.trimMargin(), 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }
    notifyQueries(1130118145) { emit ->
      emit("brain")
      // The DELETE statement itself touches only `brain`. It also emits `chat_thread_brain` and
      // `document`, so queries watching those tables re-run after a brain is removed.
      emit("chat_thread_brain")
      emit("document")
    }
    return result
  }

  /**
   * Being an inner class, it uses the outer `driver`; `id` is captured at construction, so each
   * call to `selectBrainById` yields a separate query object bound to one id.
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

    /**
     * `execute` runs the SELECT each time it is called and binds `id` fresh, so re-execution after
     * a notification reads current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(872750914,
        """
        |SELECT id, workspace_id, name, is_pinned, created_at, updated_at, last_opened_at
        |FROM brain
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Brain.sq:selectBrainById"
  }

  private inner class SelectBrainsForWorkspaceQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("brain", listener = listener)
    }

    /**
     * Sorted by pinned first (`is_pinned` DESC puts 1 before 0), then most recently opened, then
     * most recently updated, with `id` ASC breaking ties. For example, a pinned brain never opened
     * precedes an unpinned one opened today, and two rows equal on all timestamps come back in
     * `id` order every time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1351746417,
        """
        |SELECT id, workspace_id, name, is_pinned, created_at, updated_at, last_opened_at
        |FROM brain
        |WHERE workspace_id = ?
        |ORDER BY is_pinned DESC, last_opened_at DESC, updated_at DESC, id ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
    }

    override fun toString(): String = "Brain.sq:selectBrainsForWorkspace"
  }

  private inner class SelectPinnedBrainsQuery<out T : Any>(
    public val workspace_id: String,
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
     * `is_pinned = 1` matches the integer form that `bindBoolean` writes for true. Ordering
     * matches the workspace list minus the pinned key, and `LIMIT` cuts it after sorting.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(551480475,
        """
        |SELECT id, workspace_id, name, is_pinned, created_at, updated_at, last_opened_at
        |FROM brain
        |WHERE workspace_id = ? AND is_pinned = 1
        |ORDER BY last_opened_at DESC, updated_at DESC, id ASC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      // `workspace_id` binds before `limit` because its placeholder appears first in the SQL.
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Brain.sq:selectPinnedBrains"
  }

  private inner class CountPinnedQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("brain", listener = listener)
    }

    /**
     * Counts the same rows that `selectPinnedBrains` filters, ignoring its limit, so comparing the
     * two shows whether the list was truncated.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-185164355,
        """
        |SELECT COUNT(*)
        |FROM brain
        |WHERE workspace_id = ? AND is_pinned = 1
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
    }

    override fun toString(): String = "Brain.sq:countPinned"
  }
}
