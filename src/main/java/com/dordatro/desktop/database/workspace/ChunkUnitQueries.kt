/*
 * Runs the SQL reads and the insert for the chunk_unit table, which links chunks to units with a
 * position, through the given SqlDriver. Each read returns a Query backed by a private inner class
 * that binds its arguments, runs fixed SQL and listens on the tables it reads. The insert notifies
 * chunk_unit listeners after it runs, so live reads of that table are told to rerun. The
 * multi-chunk lookup builds its placeholder list on each run, because its SQL text depends on how
 * many ids are passed.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from TransacterImpl, so these calls can be grouped inside
 * transaction blocks.
 */
public class ChunkUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Unit ids come back in ascending position order, and the !! throws if a row holds a null
   * unit_id.
   */
  public fun selectUnitIdsForChunk(chunk_id: String): Query<String> = SelectUnitIdsForChunkQuery(chunk_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Rows are sorted by chunk_id and then by position, so each chunk's units arrive together and in
   * order. For example, ids {b, a} return all of a's rows first, then all of b's.
   */
  public fun <T : Any> selectUnitIdsForChunks(chunkIds: Collection<String>, mapper: (
    chunk_id: String,
    unit_id: String,
    position: Long,
  ) -> T): Query<T> = SelectUnitIdsForChunksQuery(chunkIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Uses the generic overload and wraps each row in a Chunk_unit.
   */
  public fun selectUnitIdsForChunks(chunkIds: Collection<String>): Query<Chunk_unit> = selectUnitIdsForChunks(chunkIds) { chunk_id, unit_id, position ->
    Chunk_unit(
      chunk_id,
      unit_id,
      position
    )
  }

  /**
   * Chunk ids come back sorted by chunk_id rather than by position.
   */
  public fun selectChunkIdsForUnit(unit_id: String): Query<String> = SelectChunkIdsForUnitQuery(unit_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields a single row holding the count.
   */
  public fun countChunkUnitsForVersion(document_version_id: String): Query<Long> = CountChunkUnitsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertChunkUnit(
    chunk_id: String,
    unit_id: String,
    position: Long,
  ): QueryResult<Long> {
    // The same integer identifier is passed to notifyQueries below, and the three parameters are
    // bound in column order starting at index 0.
    val result = driver.execute(292058508, """INSERT INTO chunk_unit(chunk_id, unit_id, position) VALUES (?, ?, ?)""", 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, chunk_id)
      bindString(parameterIndex++, unit_id)
      bindLong(parameterIndex++, position)
    }
    // Runs after the execute call, so listeners are told only once the row has been written.
    notifyQueries(292058508) { emit ->
      emit("chunk_unit")
    }
    return result
  }

  private inner class SelectUnitIdsForChunkQuery<out T : Any>(
    public val chunk_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(538750192, """SELECT unit_id FROM chunk_unit WHERE chunk_id = ? ORDER BY position""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, chunk_id)
    }

    override fun toString(): String = "ChunkUnit.sq:selectUnitIdsForChunk"
  }

  private inner class SelectUnitIdsForChunksQuery<out T : Any>(
    public val chunkIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments(count = 3) produces "(?, ?, ?)", one placeholder for each id.
      val chunkIdsIndexes = createArguments(count = chunkIds.size)
      // The identifier is null because the statement text changes with the number of ids, so no
      // single cached statement fits every call.
      return driver.executeQuery(null, """SELECT chunk_id, unit_id, position FROM chunk_unit WHERE chunk_id IN $chunkIdsIndexes ORDER BY chunk_id, position""", mapper, chunkIds.size) {
      var parameterIndex = 0
      // Ids are bound in the collection's iteration order, which matches the order of the
      // placeholders.
      chunkIds.forEach { chunkId ->
          bindString(parameterIndex++, chunkId)
        }
      }
    }

    override fun toString(): String = "ChunkUnit.sq:selectUnitIdsForChunks"
  }

  private inner class SelectChunkIdsForUnitQuery<out T : Any>(
    public val unit_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1657166470, """SELECT chunk_id FROM chunk_unit WHERE unit_id = ? ORDER BY chunk_id""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, unit_id)
    }

    override fun toString(): String = "ChunkUnit.sq:selectChunkIdsForUnit"
  }

  private inner class CountChunkUnitsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both chunk_unit and document_chunk because the count reads both tables, so a
      // change to either one invalidates it.
      driver.addListener("chunk_unit", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_unit", "document_chunk", listener = listener)
    }

    /**
     * trimMargin removes the leading "|" margins. The subquery restricts the count to chunks whose
     * document_chunk row belongs to the given version.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1882776532, """
    |SELECT COUNT(*) FROM chunk_unit
    |WHERE chunk_id IN (SELECT id FROM document_chunk WHERE document_version_id = ?)
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "ChunkUnit.sq:countChunkUnitsForVersion"
  }
}
