/*
 * Wraps SQL against the full-text table document_chunk_fts, whose rowid is expected to equal
 * document_chunk.internal_id so that counts, deletes and joins can reach chunk and document rows
 * through it. Each read returns a Query object that subscribes to the tables its SQL reads, and
 * each write calls notifyQueries on "document_chunk_fts" so subscribers re-run. Brain-scoped SQL
 * picks IS or = at execution time, which lets a null brain id match rows with a null brain_id.
 * Ranked reads sort by bm25 ascending, where lower means a better match, and break ties by rowid;
 * some of them keep only chunks of READY documents at their latest version.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver, notifyQueries and createArguments used below; the class
 * holds no state of its own beyond the driver.
 */
@StabilityInferred(parameters = 0)
class DocumentChunkFtsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) always yields exactly one non-null row, so the !! cannot fail here; the result is 0
   * when the version has no chunks or none of them are indexed.
   */
  public fun countFtsForVersion(document_version_id: String): Query<Long> = CountFtsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null brain_id counts only rows whose brain_id is NULL, not all rows.
   */
  public fun countFtsForBrain(brain_id: String?): Query<Long> = CountFtsForBrainQuery(brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Binding to the column named after the table makes MATCH search every indexed column; there is
   * no ordering, limit or READY/latest-version filter, so chunks of stale versions are included.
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

  public fun selectMatchingChunkIds(document_chunk_fts: String, brain_id: String?): Query<SelectMatchingChunkIds> = selectMatchingChunkIds(document_chunk_fts, brain_id) { chunk_id ->
    SelectMatchingChunkIds(
      chunk_id
    )
  }

  /**
   * Only chunks of READY documents that belong to the document's latest version are returned, at
   * most limit rows, best match first.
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
  ): Query<SearchBm25> = searchBm25(brainId, match, limit) { chunk_id, score ->
    SearchBm25(
      chunk_id,
      score
    )
  }

  /**
   * Reads the FTS table alone, so stale or non-READY chunks can appear; internal_id is the same
   * value selectEligibleChunkRowids takes to filter such rows afterwards.
   */
  public fun <T : Any> rankBm25(
    match: String,
    brainId: String?,
    limit: Long,
    mapper: (
      internal_id: Long,
      chunk_id: String?,
      score: Double,
    ) -> T,
  ): Query<T> = RankBm25Query(match, brainId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getDouble(2)!!
    )
  }

  public fun rankBm25(
    match: String,
    brainId: String?,
    limit: Long,
  ): Query<RankBm25> = rankBm25(match, brainId, limit) { internal_id, chunk_id, score ->
    RankBm25(
      internal_id,
      chunk_id,
      score
    )
  }

  /**
   * Same shape as rankBm25, but the score weighs columns differently, so the same match string can
   * rank rows in another order.
   */
  public fun <T : Any> rankHeadingBm25(
    match: String,
    brainId: String?,
    limit: Long,
    mapper: (
      internal_id: Long,
      chunk_id: String?,
      score: Double,
    ) -> T,
  ): Query<T> = RankHeadingBm25Query(match, brainId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getDouble(2)!!
    )
  }

  public fun rankHeadingBm25(
    match: String,
    brainId: String?,
    limit: Long,
  ): Query<RankHeadingBm25> = rankHeadingBm25(match, brainId, limit) { internal_id, chunk_id,
      score ->
    RankHeadingBm25(
      internal_id,
      chunk_id,
      score
    )
  }

  /**
   * Keeps those given internal ids whose chunk is in a READY document at its latest version;
   * output order is not tied to input order, and duplicate ids yield one row.
   */
  public fun selectEligibleChunkRowids(rowids: Collection<Long>): Query<Long> = SelectEligibleChunkRowidsQuery(rowids) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Like searchBm25, but further restricted to chunks whose document_id is in documentIds.
   */
  public fun <T : Any> searchBm25InDocuments(
    brainId: String?,
    documentIds: Collection<String>,
    match: String,
    limit: Long,
    mapper: (chunk_id: String?, score: Double) -> T,
  ): Query<T> = SearchBm25InDocumentsQuery(brainId, documentIds, match, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getDouble(1)!!
    )
  }

  public fun searchBm25InDocuments(
    brainId: String?,
    documentIds: Collection<String>,
    match: String,
    limit: Long,
  ): Query<SearchBm25InDocuments> = searchBm25InDocuments(brainId, documentIds, match, limit) {
      chunk_id, score ->
    SearchBm25InDocuments(
      chunk_id,
      score
    )
  }

  /**
   * The rowid passed must be the chunk's internal_id, since every delete and join here finds FTS
   * rows through document_chunk.internal_id; returns the affected-row count.
   */
  public fun insertFtsRow(
    rowid: Long,
    text: String?,
    heading_path: String?,
    brain_id: String?,
    chunk_id: String?,
  ): QueryResult<Long> {
    // The numeric identifier keys the driver's statement cache and is reused in notifyQueries so
    // listeners see the same statement.
    val result = driver.execute(444_462_786, """
        |INSERT INTO document_chunk_fts(rowid, text, heading_path, brain_id, chunk_id)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindLong(0, rowid)
          bindString(1, text)
          bindString(2, heading_path)
          bindString(3, brain_id)
          bindString(4, chunk_id)
        }
    notifyQueries(444_462_786) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  /**
   * Resolves rowids through document_chunk, so it must run before that version's chunk rows are
   * deleted; afterwards the subquery finds nothing and FTS rows remain.
   */
  public fun deleteFtsForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(-73_799_627, """
        |DELETE FROM document_chunk_fts
        |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_version_id = ?)
        """.trimMargin(), 1) {
          bindString(0, document_version_id)
        }
    notifyQueries(-73_799_627) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  /**
   * Same ordering rule as deleteFtsForVersion: chunk rows for the document must still exist when
   * this runs.
   */
  public fun deleteFtsForDocument(document_id: String): QueryResult<Long> {
    val result = driver.execute(558_985_566, """
        |DELETE FROM document_chunk_fts
        |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_id = ?)
        """.trimMargin(), 1) {
          bindString(0, document_id)
        }
    notifyQueries(558_985_566) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  public fun deleteFtsForBrain(brain_id: String?): QueryResult<Long> {
    // A null brain id has to be compared with IS, since "= NULL" never matches
    val result = driver.execute(null, """DELETE FROM document_chunk_fts WHERE brain_id ${ if (brain_id ==
        null) "IS" else "=" } ?""", 1) {
          bindString(0, brain_id)
        }
    // A fixed identifier is still used for notification, since listeners key on the table name,
    // not on the SQL text.
    notifyQueries(-1_899_738_733) { emit ->
      emit("document_chunk_fts")
    }
    return result
  }

  /**
   * Subscribes to document_chunk as well, because the count's subquery maps version ids through
   * that table.
   */
  private inner class CountFtsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", "document_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(639_251_385,
        """
        |SELECT COUNT(*) FROM document_chunk_fts
        |WHERE rowid IN (SELECT internal_id FROM document_chunk WHERE document_version_id = ?)
        """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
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
     * Null identifier for the same reason as deleteFtsForBrain: the IS/= choice changes the SQL
     * text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT COUNT(*) FROM document_chunk_fts WHERE brain_id ${ if
        (brain_id == null) "IS" else "=" } ?""", mapper, 1) {
      bindString(0, brain_id)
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

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT chunk_id FROM document_chunk_fts
    |WHERE document_chunk_fts MATCH ? AND brain_id ${ if (brain_id == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, document_chunk_fts)
      bindString(1, brain_id)
    }

    override fun toString(): String = "DocumentChunkFts.sq:selectMatchingChunkIds"
  }

  private inner class SearchBm25Query<out T : Any>(
    public val brainId: String?,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens to document_chunk and document, because changes to a document's status or
     * latest_version_id change which chunks pass the filter.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", "document_chunk", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", "document_chunk", "document", listener = listener)
    }

    /**
     * Scores -3.2 and -1.5 come out in that order; two rows both at -2.0 come out by smaller rowid
     * first, which keeps paging with LIMIT stable.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT document_chunk_fts.chunk_id, bm25(document_chunk_fts) AS score
    |FROM document_chunk_fts
    |JOIN document_chunk c ON c.internal_id = document_chunk_fts.rowid
    |JOIN document d ON d.id = c.document_id
    |WHERE document_chunk_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |    AND d.status = 'READY'
    |    AND c.document_version_id = d.latest_version_id
    |    AND document_chunk_fts MATCH ?
    |ORDER BY score ASC, document_chunk_fts.rowid ASC
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      // Binding order follows placeholder order in the SQL: brain id, match, limit.
      bindString(0, brainId)
      bindString(1, match)
      bindLong(2, limit)
    }

    override fun toString(): String = "DocumentChunkFts.sq:searchBm25"
  }

  private inner class RankBm25Query<out T : Any>(
    public val match: String,
    public val brainId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", listener = listener)
    }

    /**
     * Placeholder order here is match, then brain id, then limit, unlike searchBm25; the bind
     * indices below follow this order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT document_chunk_fts.rowid AS internal_id, document_chunk_fts.chunk_id, bm25(document_chunk_fts) AS score
    |FROM document_chunk_fts
    |WHERE document_chunk_fts MATCH ?
    |    AND document_chunk_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |ORDER BY score ASC, document_chunk_fts.rowid ASC
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, match)
      bindString(1, brainId)
      bindLong(2, limit)
    }

    override fun toString(): String = "DocumentChunkFts.sq:rankBm25"
  }

  private inner class RankHeadingBm25Query<out T : Any>(
    public val match: String,
    public val brainId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk_fts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT document_chunk_fts.rowid AS internal_id, document_chunk_fts.chunk_id,
    |    bm25(document_chunk_fts, 0.0, 1.0) AS score
    |FROM document_chunk_fts
    |WHERE document_chunk_fts MATCH ?
    |    AND document_chunk_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |ORDER BY score ASC, document_chunk_fts.rowid ASC
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, match)
      bindString(1, brainId)
      bindLong(2, limit)
    }

    override fun toString(): String = "DocumentChunkFts.sq:rankHeadingBm25"
  }

  private inner class SelectEligibleChunkRowidsQuery<out T : Any>(
    public val rowids: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * No listener on document_chunk_fts, since this SQL reads only document_chunk and document.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", "document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments turns the count into a parenthesized placeholder list, e.g. 3 gives three
      // question marks, one per rowid.
      val rowidsIndexes = createArguments(count = rowids.size)
      return driver.executeQuery(null, """
          |SELECT c.internal_id
          |FROM document_chunk c
          |JOIN document d ON d.id = c.document_id
          |WHERE c.internal_id IN $rowidsIndexes
          |    AND d.status = 'READY'
          |    AND c.document_version_id = d.latest_version_id
          """.trimMargin(), mapper, rowids.size) {
            // Rowids are bound from index 0 in the collection's iteration order, one placeholder
            // each.
            val rowidsIterator = rowids.iterator()
            var index = 0
            while (rowidsIterator.hasNext()) {
              bindLong(index++, rowidsIterator.next())
            }
          }
    }

    override fun toString(): String = "DocumentChunkFts.sq:selectEligibleChunkRowids"
  }

  private inner class SearchBm25InDocumentsQuery<out T : Any>(
    public val brainId: String?,
    public val documentIds: Collection<String>,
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

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Total parameters are 3 + documentIds.size; with two ids the brain id takes index 0, the
      // ids 1 and 2, match 3 and limit 4.
      val documentIdsIndexes = createArguments(count = documentIds.size)
      return driver.executeQuery(null, """
          |SELECT document_chunk_fts.chunk_id, bm25(document_chunk_fts) AS score
          |FROM document_chunk_fts
          |JOIN document_chunk c ON c.internal_id = document_chunk_fts.rowid
          |JOIN document d ON d.id = c.document_id
          |WHERE document_chunk_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
          |    AND c.document_id IN $documentIdsIndexes
          |    AND d.status = 'READY'
          |    AND c.document_version_id = d.latest_version_id
          |    AND document_chunk_fts MATCH ?
          |ORDER BY score ASC, document_chunk_fts.rowid ASC
          |LIMIT ?
          """.trimMargin(), mapper, 3 + documentIds.size) {
            bindString(0, brainId)
            val documentIdsIterator = documentIds.iterator()
            // Starts at 1 because index 0 already holds the brain id.
            var index = 1
            while (documentIdsIterator.hasNext()) {
              bindString(index++, documentIdsIterator.next())
            }
            // index now equals 1 + documentIds.size, so match and limit land right after the last
            // document id.
            bindString(index++, match)
            bindLong(index++, limit)
          }
    }

    override fun toString(): String = "DocumentChunkFts.sq:searchBm25InDocuments"
  }
}
