/*
 * Reads and maintains a full-text index of document chunks, in which each index row's rowid is
 * meant to equal document_chunk.internal_id. The delete methods and the version count find index
 * rows through that link. The search joins through it to skip documents not in READY status. Each
 * read returns a Query that runs its SQL only on execution and registers listeners on the tables
 * it reads. Each write runs its statement and then notifies listeners of document_chunk_fts, so
 * live queries on the index run again.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class DocumentChunkFtsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) always yields one non-null row, so the non-null assertion on column 0 cannot fail,
   * even when no chunk of the version is indexed.
   */
  public fun countFtsForVersion(document_version_id: String): Query<Long> = CountFtsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null brain_id counts rows whose brain_id is NULL, because the query switches to IS for null.
   */
  public fun countFtsForBrain(brain_id: String?): Query<Long> = CountFtsForBrainQuery(brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matching is scoped to one brain. A null brain_id matches only rows stored with a NULL brain,
   * never every brain.
   */
  public fun <T : Any> selectMatchingChunkIds(
    document_chunk_fts: String,
    brain_id: String?,
    mapper: (chunk_id: String?) -> T,
  ): Query<T> = SelectMatchingChunkIdsQuery(document_chunk_fts, brain_id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun selectMatchingChunkIds(document_chunk_fts: String, brain_id: String?): Query<SelectMatchingChunkIds> = selectMatchingChunkIds(document_chunk_fts, brain_id, ::SelectMatchingChunkIds)

  /**
   * Returns at most limit chunk ids with their bm25 score, best match first.
   */
  public fun <T : Any> searchBm25(
    brainId: String?,
    match: String,
    limit: Long,
    mapper: (chunk_id: String?, score: Double) -> T,
  ): Query<T> = SearchBm25Query(brainId, match, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getDouble(1)!!
    )
  }

  public fun searchBm25(
    brainId: String?,
    match: String,
    limit: Long,
  ): Query<SearchBm25> = searchBm25(brainId, match, limit, ::SearchBm25)

  /**
   * The rowid passed here must be the chunk's document_chunk.internal_id. Otherwise the delete
   * methods, countFtsForVersion and searchBm25 cannot relate the row to its chunk.
   */
  public fun insertFtsRow(
    rowid: Long,
    text: String?,
    heading_path: String?,
    brain_id: String?,
    chunk_id: String?,
  ): QueryResult<Long> {
    // The QueryResult holds the driver's count of affected rows.
    val result = driver.execute(1903265289, """
        |INSERT INTO document_chunk_fts(rowid, text, heading_path, brain_id, chunk_id)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, rowid)
          bindString(parameterIndex++, text)
          bindString(parameterIndex++, heading_path)
          bindString(parameterIndex++, brain_id)
          bindString(parameterIndex++, chunk_id)
        }
    // Only document_chunk_fts is announced, so queries listening on document_chunk or document are
    // notified for that table alone.
    notifyQueries(1903265289) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  /**
   * Must run while the version's document_chunk rows still exist. If they are deleted first, the
   * subquery finds no internal_id and the index rows are left behind.
   */
  public fun deleteFtsForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(348842766, """
        |DELETE FROM document_chunk_fts
        |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_version_id = ?)
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
        }
    notifyQueries(348842766) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  /**
   * Has the same ordering rule as deleteFtsForVersion, keyed on document_id instead of the
   * version.
   */
  public fun deleteFtsForDocument(document_id: String): QueryResult<Long> {
    val result = driver.execute(775997861, """
        |DELETE FROM document_chunk_fts
        |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_id = ?)
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(775997861) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  public fun deleteFtsForBrain(brain_id: String?): QueryResult<Long> {
    // No statement identifier is passed because the SQL text changes with brain_id. For null it
    // reads "brain_id IS ?", which matches NULL, whereas "= NULL" would match nothing.
    val result = driver.execute(null, """DELETE FROM document_chunk_fts WHERE brain_id ${ if (brain_id == null) "IS" else "=" } ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, brain_id)
        }
    notifyQueries(366620332) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  private inner class CountFtsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens on document_chunk, because the subquery reads it to map the version to index
     * rowids.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", "document_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2118061632, """
    |SELECT COUNT(*) FROM document_chunk_fts
    |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_version_id = ?)
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "DocumentChunkFts.sq:countFtsForVersion"
  }

  private inner class CountFtsForBrainQuery<out T : Any>(
    public val brain_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", listener = listener)
    }

    /**
     * For example, with brain_id "b1" the SQL becomes "WHERE brain_id = ?" with "b1" bound. With
     * null it becomes "IS ?", bound to null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT COUNT(*) FROM document_chunk_fts WHERE brain_id ${ if (brain_id == null) "IS" else "=" } ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "DocumentChunkFts.sq:countFtsForBrain"
  }

  private inner class SelectMatchingChunkIdsQuery<out T : Any>(
    public val document_chunk_fts: String,
    public val brain_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", listener = listener)
    }

    /**
     * MATCH against the table name searches all indexed columns, and the match expression is bound
     * as the first parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT chunk_id FROM document_chunk_fts
    |WHERE document_chunk_fts MATCH ? AND brain_id ${ if (brain_id == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_chunk_fts)
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "DocumentChunkFts.sq:selectMatchingChunkIds"
  }

  private inner class SearchBm25Query<out T : Any>(
    public val brainId: String?,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", "document_chunk", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", "document_chunk", "document", listener = listener)
    }

    /**
     * An FTS5 bm25() score is lower for a better match, so ascending order ranks best first. With
     * scores -3.2 and -1.1, the -3.2 chunk comes first, and equal scores fall back to rowid order.
     * The joins drop index rows that have no chunk or whose document is not READY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT document_chunk_fts.chunk_id, bm25(document_chunk_fts) AS score
    |FROM document_chunk_fts
    |JOIN document_chunk c ON c.internal_id = document_chunk_fts.rowid
    |JOIN document d ON d.id = c.document_id
    |WHERE document_chunk_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |    AND d.status = 'READY'
    |    AND document_chunk_fts MATCH ?
    |ORDER BY score ASC, document_chunk_fts.rowid ASC
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      // Binding order must follow the placeholders: brain, then match expression, then limit.
      var parameterIndex = 0
      bindString(parameterIndex++, brainId)
      bindString(parameterIndex++, match)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "DocumentChunkFts.sq:searchBm25"
  }
}
