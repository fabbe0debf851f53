/*
 * Reads and writes the single sync_hlc_state row with id 1, which holds wall_millis and logical.
 * selectHlc returns a Query over that row, and upsertHlc writes it and then notifies listeners on
 * the table.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class HlcQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Both columns are read with !!, so this expects them non-null; if no row with id 1 exists, the
   * query produces no result.
   */
  public fun <T : Any> selectHlc(mapper: (
    wall_millis: Long,
    logical: Long,
  ) -> T): Query<T> = Query(1_480_295_999, arrayOf("sync_hlc_state"), driver, "Hlc.sq",
      "selectHlc",
      "SELECT wall_millis, logical FROM sync_hlc_state WHERE id = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectHlc(): Query<SelectHlc> = selectHlc { wall_millis, logical ->
    SelectHlc(
      wall_millis,
      logical
    )
  }

  /**
   * ON CONFLICT makes the first call insert row 1 and each later call overwrite it, so this method
   * only ever writes that one row.
   */
  public fun upsertHlc(wall_millis: Long, logical: Long): QueryResult<Long> {
    val result = driver.execute(1_787_842_860,
        """
        |INSERT INTO sync_hlc_state(id, wall_millis, logical)
        |VALUES (1, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET wall_millis = excluded.wall_millis, logical = excluded.logical
        """.trimMargin(), 2) {
          // Binding indexes start at zero and follow the placeholder order: wall_millis first,
          // then logical.
          var parameterIndex = 0
          bindLong(parameterIndex++, wall_millis)
          bindLong(parameterIndex++, logical)
        }
    // Emitting sync_hlc_state after the write makes queries that watch that table, such as
    // selectHlc, re-run and see the new values.
    notifyQueries(1_787_842_860) { emit ->
      emit("sync_hlc_state")
    }
    return result
  }
}
