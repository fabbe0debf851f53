/*
 * Reads and writes document_chunk rows, each tying a chunk_index and its text to a brain, document
 * and version, with start and end anchors, an optional heading_path and a character_count. Each
 * public read passes its arguments to a private inner Query class, which stores them, registers on
 * the tables its SQL reads and binds them again on every run. The typed overloads turn the
 * positional mapper into Document_chunk or the joined row types. Two reads join document to add
 * display_name and media_type. Two others take an id collection whose placeholder list is built on
 * each run. insertChunk notifies one table and deleteChunksForVersion notifies four.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Wraps every statement on document_chunk. Reads return Query objects that re-run when their
 * tables are notified, and insertChunk sends that notification.
 */
public class DocumentChunkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) always yields exactly one row, so the non-null assertion holds; a version with no
   * chunks gives 0.
   */
  public fun countChunksForVersion(document_version_id: String): Query<Long> = CountChunksForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every column except heading_path is read with a non-null assertion, so a NULL in any other
   * column throws when the row is mapped.
   */
  public fun <T : Any> selectChunkPageForVersion(
    versionId: String,
    afterInternalId: Long,
    limit: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      chunk_index: Long,
      text: String,
      heading_path: String?,
      start_anchor_type: String,
      start_anchor_data: String,
      end_anchor_type: String,
      end_anchor_data: String,
      character_count: Long,
    ) -> T,
  ): Query<T> = SelectChunkPageForVersionQuery(versionId, afterInternalId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Maps each row to Document_chunk in the same column order as the generic overload.
   */
  public fun selectChunkPageForVersion(
    versionId: String,
    afterInternalId: Long,
    limit: Long,
  ): Query<Document_chunk> = selectChunkPageForVersion(versionId, afterInternalId, limit) { internal_id_, id, brain_id, document_id, document_version_id_, chunk_index, text, heading_path, start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count ->
    Document_chunk(
      internal_id_,
      id,
      brain_id,
      document_id,
      document_version_id_,
      chunk_index,
      text,
      heading_path,
      start_anchor_type,
      start_anchor_data,
      end_anchor_type,
      end_anchor_data,
      character_count
    )
  }

  /**
   * The arguments are stored in the returned query and bound on every run, so a notification
   * re-reads the same page. To move on, call again with the last internal_id of the current page.
   * The mapping is the same as selectChunkPageForVersion, with heading_path the only nullable
   * column.
   */
  public fun <T : Any> selectChunkPageForBrain(
    brainId: String,
    afterInternalId: Long,
    limit: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      chunk_index: Long,
      text: String,
      heading_path: String?,
      start_anchor_type: String,
      start_anchor_data: String,
      end_anchor_type: String,
      end_anchor_data: String,
      character_count: Long,
    ) -> T,
  ): Query<T> = SelectChunkPageForBrainQuery(brainId, afterInternalId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * brain_id_ is read from the row, and because of the WHERE clause it always equals brainId.
   * Values go to Document_chunk positionally, so their order must follow its constructor.
   */
  public fun selectChunkPageForBrain(
    brainId: String,
    afterInternalId: Long,
    limit: Long,
  ): Query<Document_chunk> = selectChunkPageForBrain(brainId, afterInternalId, limit) { internal_id_, id, brain_id_, document_id, document_version_id, chunk_index, text, heading_path, start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count ->
    Document_chunk(
      internal_id_,
      id,
      brain_id_,
      document_id,
      document_version_id,
      chunk_index,
      text,
      heading_path,
      start_anchor_type,
      start_anchor_data,
      end_anchor_type,
      end_anchor_data,
      character_count
    )
  }

  /**
   * Returns every chunk of one version in a single result with no LIMIT, unlike the paged variant.
   * The thirteen-column mapping is the same.
   */
  public fun <T : Any> selectChunksForVersion(document_version_id: String, mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      chunk_index: Long,
      text: String,
      heading_path: String?,
      start_anchor_type: String,
      start_anchor_data: String,
      end_anchor_type: String,
      end_anchor_data: String,
      character_count: Long,
    ) -> T): Query<T> = SelectChunksForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * document_version_id_ carries an underscore so it does not shadow the method parameter. Because
   * of the WHERE clause, the row's value always equals that parameter.
   */
  public fun selectChunksForVersion(document_version_id: String): Query<Document_chunk> = selectChunksForVersion(document_version_id) { internal_id, id, brain_id, document_id, document_version_id_, chunk_index, text, heading_path, start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count ->
    Document_chunk(
      internal_id,
      id,
      brain_id,
      document_id,
      document_version_id_,
      chunk_index,
      text,
      heading_path,
      start_anchor_type,
      start_anchor_data,
      end_anchor_type,
      end_anchor_data,
      character_count
    )
  }

  /**
   * Columns 13 and 14 come from the joined document row, and both are asserted non-null.
   */
  public fun <T : Any> selectSearchChunksByIds(chunkIds: Collection<String>, mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      chunk_index: Long,
      text: String,
      heading_path: String?,
      start_anchor_type: String,
      start_anchor_data: String,
      end_anchor_type: String,
      end_anchor_data: String,
      character_count: Long,
      display_name: String,
      media_type: String,
    ) -> T): Query<T> = SelectSearchChunksByIdsQuery(chunkIds) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Adds the document's display_name and media_type to each chunk row. It only holds chunks from
   * READY documents.
   */
  public fun selectSearchChunksByIds(chunkIds: Collection<String>): Query<SelectSearchChunksByIds>
      = selectSearchChunksByIds(chunkIds) { internal_id, id, brain_id, document_id, document_version_id, chunk_index, text, heading_path, start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count, display_name, media_type ->
    SelectSearchChunksByIds(
      internal_id,
      id,
      brain_id,
      document_id,
      document_version_id,
      chunk_index,
      text,
      heading_path,
      start_anchor_type,
      start_anchor_data,
      end_anchor_type,
      end_anchor_data,
      character_count,
      display_name,
      media_type
    )
  }

  /**
   * The JOIN is an inner join, so a chunk whose document_id matches no document row is left out. A
   * chunk_index missing from the range yields no row, so the result can hold fewer than toIndex -
   * fromIndex + 1 rows.
   */
  public fun <T : Any> selectNeighborChunks(
    versionId: String,
    fromIndex: Long,
    toIndex: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      chunk_index: Long,
      text: String,
      heading_path: String?,
      start_anchor_type: String,
      start_anchor_data: String,
      end_anchor_type: String,
      end_anchor_data: String,
      character_count: Long,
      display_name: String,
      media_type: String,
    ) -> T,
  ): Query<T> = SelectNeighborChunksQuery(versionId, fromIndex, toIndex) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Rows include display_name and media_type from the joined document, ordered by chunk_index.
   */
  public fun selectNeighborChunks(
    versionId: String,
    fromIndex: Long,
    toIndex: Long,
  ): Query<SelectNeighborChunks> = selectNeighborChunks(versionId, fromIndex, toIndex) { internal_id, id, brain_id, document_id, document_version_id, chunk_index, text, heading_path, start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count, display_name, media_type ->
    SelectNeighborChunks(
      internal_id,
      id,
      brain_id,
      document_id,
      document_version_id,
      chunk_index,
      text,
      heading_path,
      start_anchor_type,
      start_anchor_data,
      end_anchor_type,
      end_anchor_data,
      character_count,
      display_name,
      media_type
    )
  }

  /**
   * chunk_text fills the text column. internal_id is not in the column list, so its value comes
   * from the table definition, and it is the key the paging queries order and filter by.
   */
  public fun insertChunk(
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    chunk_index: Long,
    chunk_text: String,
    heading_path: String?,
    start_anchor_type: String,
    start_anchor_data: String,
    end_anchor_type: String,
    end_anchor_data: String,
    character_count: Long,
  ): QueryResult<Long> {
    // The same identifier is passed to notifyQueries below. The bind order must match the column
    // list in the INSERT.
    val result = driver.execute(-1010505074, """
        |INSERT INTO document_chunk(
        |    id, brain_id, document_id, document_version_id, chunk_index, text, heading_path,
        |    start_anchor_type, start_anchor_data, end_anchor_type, end_anchor_data, character_count
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Indexes start at 0 and advance once per placeholder, so reordering these lines changes
          // which column gets which value.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, brain_id)
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, document_version_id)
          bindLong(parameterIndex++, chunk_index)
          // This is the sixth placeholder, matching text in the column list.
          bindString(parameterIndex++, chunk_text)
          // A null heading_path is bound as SQL NULL. It is the only nullable column in this
          // insert.
          bindString(parameterIndex++, heading_path)
          // The four anchor values follow in the order start type, start data, end type, end data.
          // All are strings, so swapping two would store mismatched anchors without any error.
          bindString(parameterIndex++, start_anchor_type)
          bindString(parameterIndex++, start_anchor_data)
          bindString(parameterIndex++, end_anchor_type)
          bindString(parameterIndex++, end_anchor_data)
          // This is the twelfth and last placeholder, matching the count 12 passed to execute.
          bindLong(parameterIndex++, character_count)
        }
    // Notifying after the insert makes every listener on document_chunk re-run, including the
    // joined queries that also listen on this table.
    notifyQueries(-1010505074) { emit ->
      emit("document_chunk")
    }
    // When this result is returned, the insert has run and listeners have already been notified.
    return result
  }

  /**
   * COUNT(*) always yields exactly one row; a brain with no chunks gives 0.
   */
  public fun countChunksForBrain(brain_id: String): Query<Long> = CountChunksForBrainQuery(brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The distinct versions owning the given chunk ids; ids with no chunk row add nothing.
   */
  public fun selectVersionIdsForChunks(chunkIds: Collection<String>): Query<String> =
      SelectVersionIdsForChunksQuery(chunkIds) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Removes every chunk of the version. A version with no chunks deletes nothing, but all four
   * tables are still notified.
   */
  public fun deleteChunksForVersion(document_version_id: String): QueryResult<Long> {
    // The SQL fits on one line, so no trimMargin is needed.
    val result = driver.execute(-1_590_771_104, """DELETE FROM document_chunk WHERE document_version_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
        }
    // Deleting chunks cascades to chunk_unit and chunk_embedding, so their listeners re-run too.
    notifyQueries(-1_590_771_104) { emit ->
      emit("chunk_embedding")
      emit("chunk_unit")
      emit("document_chunk")
      // semantic_index_mark is announced as well, so queries listening on it re-run after this
      // delete.
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Each query class registers on the tables it reads, so notifications for those tables mark it
   * for re-execution.
   */
  private inner class CountChunksForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * insertChunk and deleteChunksForVersion both emit document_chunk, so a live count refreshes
     * after either one.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    /**
     * Must name the same table as addListener, so the listener is fully detached.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * A fixed identifier lets the driver reuse this prepared statement across runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1704423966, """SELECT COUNT(*) FROM document_chunk WHERE document_version_id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    /**
     * This fixed label names the query, and execute does not use it.
     */
    override fun toString(): String = "DocumentChunk.sq:countChunksForVersion"
  }

  /**
   * Holds the three page arguments as fields, so every re-run after a notification reads the same
   * keyset window.
   */
  private inner class SelectChunkPageForVersionQuery<out T : Any>(
    public val versionId: String,
    public val afterInternalId: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    /**
     * Mirrors addListener on document_chunk.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * Keyset paging: pass the last internal_id already seen as afterInternalId, and limit as the
     * page size. For example, with internal_ids 1..250 and limit 100, the first page starts below 1
     * and returns 1..100. Passing 100 returns 101..200, and passing 200 returns 201..250. A page
     * shorter than limit means the end has been reached. In SQLite a negative LIMIT means no limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1761151689, """
    |SELECT document_chunk.internal_id, document_chunk.id, document_chunk.brain_id, document_chunk.document_id, document_chunk.document_version_id, document_chunk.chunk_index, document_chunk.text, document_chunk.heading_path, document_chunk.start_anchor_type, document_chunk.start_anchor_data, document_chunk.end_anchor_type, document_chunk.end_anchor_data, document_chunk.character_count FROM document_chunk
    |WHERE document_version_id = ? AND internal_id > ?
    |ORDER BY internal_id
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      // Values are bound in placeholder order: the version id, then the exclusive lower bound on
      // internal_id, then LIMIT.
      var parameterIndex = 0
      bindString(parameterIndex++, versionId)
      bindLong(parameterIndex++, afterInternalId)
      // limit goes straight into LIMIT, so a limit of 0 returns no rows.
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "DocumentChunk.sq:selectChunkPageForVersion"
  }

  /**
   * Keeps brainId and the page bounds as fields, as the per-version page query does.
   */
  private inner class SelectChunkPageForBrainQuery<out T : Any>(
    public val brainId: String,
    public val afterInternalId: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * Same keyset paging as the per-version query, but across every chunk of a brain, so pages mix
     * documents and versions in internal_id order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-856489689, """
    |SELECT document_chunk.internal_id, document_chunk.id, document_chunk.brain_id, document_chunk.document_id, document_chunk.document_version_id, document_chunk.chunk_index, document_chunk.text, document_chunk.heading_path, document_chunk.start_anchor_type, document_chunk.start_anchor_data, document_chunk.end_anchor_type, document_chunk.end_anchor_data, document_chunk.character_count FROM document_chunk
    |WHERE brain_id = ? AND internal_id > ?
    |ORDER BY internal_id
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      // Bound in the same order as the per-version page: brain id, exclusive lower bound, LIMIT.
      var parameterIndex = 0
      bindString(parameterIndex++, brainId)
      bindLong(parameterIndex++, afterInternalId)
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "DocumentChunk.sq:selectChunkPageForBrain"
  }

  /**
   * Keeps the version id for re-execution and listens on document_chunk only, the one table its
   * SQL reads.
   */
  private inner class SelectChunksForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * Ordered by chunk_index rather than internal_id, so rows come back in document order whatever
     * order they were inserted in.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1212098967, """
    |SELECT document_chunk.internal_id, document_chunk.id, document_chunk.brain_id, document_chunk.document_id, document_chunk.document_version_id, document_chunk.chunk_index, document_chunk.text, document_chunk.heading_path, document_chunk.start_anchor_type, document_chunk.start_anchor_data, document_chunk.end_anchor_type, document_chunk.end_anchor_data, document_chunk.character_count FROM document_chunk WHERE document_version_id = ? ORDER BY chunk_index
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      // The single placeholder is the version id, at index 0.
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "DocumentChunk.sq:selectChunksForVersion"
  }

  /**
   * chunkIds is stored as passed and read on every run, both to count placeholders and to bind
   * them, so later changes to the collection show up in the next run's SQL.
   */
  private inner class SelectSearchChunksByIdsQuery<out T : Any>(
    public val chunkIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables because of the join, so a change to a document's status also
     * re-runs this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", "document", listener = listener)
    }

    /**
     * Removes the listener from both tables, mirroring addListener.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", "document", listener = listener)
    }

    /**
     * For three ids, createArguments yields a parenthesized list of three placeholders, bound at
     * indexes 0, 1 and 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The SQL text depends on how many ids are passed, so one placeholder is built per element.
      // An empty collection binds nothing. Duplicate ids are bound twice, but IN still matches
      // each row once.
      val chunkIdsIndexes = createArguments(count = chunkIds.size)
      // A null identifier keeps the driver from caching this statement, because its text changes
      // with chunkIds.size. There is no ORDER BY, so rows do not come back in chunkIds order.
      // Chunks whose document is not READY are dropped, so the result can be shorter than
      // chunkIds.
      return driver.executeQuery(null, """
          |SELECT c.internal_id, c.id, c.brain_id, c.document_id, c.document_version_id, c.chunk_index, c.text, c.heading_path, c.start_anchor_type, c.start_anchor_data, c.end_anchor_type, c.end_anchor_data, c.character_count, d.display_name, d.media_type
          |FROM document_chunk c
          |JOIN document d ON d.id = c.document_id
          |WHERE c.id IN $chunkIdsIndexes AND d.status = 'READY'
          """.trimMargin(), mapper, chunkIds.size) {
            var parameterIndex = 0
            // Binding follows the collection's iteration order, one index per placeholder created
            // above.
            chunkIds.forEach {
              // Every id is bound as a string. After the loop, parameterIndex equals
              // chunkIds.size, the parameter count given to executeQuery.
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "DocumentChunk.sq:selectSearchChunksByIds"
  }

  /**
   * The range bounds are fields, so a re-run after a notification reads the same window of chunk
   * indexes.
   */
  private inner class SelectNeighborChunksQuery<out T : Any>(
    public val versionId: String,
    public val fromIndex: Long,
    public val toIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens on document, because display_name and media_type come from the joined row.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", "document", listener = listener)
    }

    /**
     * BETWEEN includes both ends: fromIndex 3 and toIndex 5 return chunk_index 3, 4 and 5. If
     * fromIndex > toIndex the result is empty. Unlike the search lookup, this query does not
     * filter on document status.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2049383622, """
    |SELECT c.internal_id, c.id, c.brain_id, c.document_id, c.document_version_id, c.chunk_index, c.text, c.heading_path, c.start_anchor_type, c.start_anchor_data, c.end_anchor_type, c.end_anchor_data, c.character_count, d.display_name, d.media_type
    |FROM document_chunk c
    |JOIN document d ON d.id = c.document_id
    |WHERE c.document_version_id = ?
    |    AND c.chunk_index BETWEEN ? AND ?
    |ORDER BY c.chunk_index
    """.trimMargin(), mapper, 3) {
      // Values are bound in placeholder order: the version id, then the lower and upper BETWEEN
      // bounds.
      var parameterIndex = 0
      bindString(parameterIndex++, versionId)
      bindLong(parameterIndex++, fromIndex)
      bindLong(parameterIndex++, toIndex)
    }

    override fun toString(): String = "DocumentChunk.sq:selectNeighborChunks"
  }

  /**
   * Counts chunks of every document and version under the brain, not just one version.
   */
  private inner class CountChunksForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * A fixed identifier lets the driver reuse this prepared statement. The single placeholder is
     * the brain id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_093_667_215, """SELECT COUNT(*) FROM document_chunk WHERE brain_id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "DocumentChunk.sq:countChunksForBrain"
  }

  /**
   * Listens on document_chunk only, because its SQL reads no other table.
   */
  private inner class SelectVersionIdsForChunksQuery<out T : Any>(
    public val chunkIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", listener = listener)
    }

    /**
     * There is no ORDER BY, so version ids come back in no guaranteed order. DISTINCT collapses
     * several chunks of one version into one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val chunkIdsIndexes = createArguments(count = chunkIds.size)
      // Like the search lookup, this passes no identifier, because the SQL text changes with the
      // number of ids.
      return driver.executeQuery(null, """
          |SELECT DISTINCT document_version_id
          |FROM document_chunk
          |WHERE id IN $chunkIdsIndexes
          """.trimMargin(), mapper, chunkIds.size) {
            var parameterIndex = 0
            // Ids are bound in iteration order. A duplicate id takes an extra placeholder but adds
            // no row.
            chunkIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    /**
     * This fixed label names the query, and execute does not use it.
     */
    override fun toString(): String = "DocumentChunk.sq:selectVersionIdsForChunks"
  }
}
