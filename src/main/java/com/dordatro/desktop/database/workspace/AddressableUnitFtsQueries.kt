/*
 * Wraps a SQLite full-text table of addressable units, with writes that fill and clear it and read
 * queries that search and count its matches. Each FTS row's rowid is expected to equal the
 * internal_id of an addressable_unit row, and every read except the brain-wide count joins or
 * filters through that link. Read methods return lazy Query objects whose inner classes hold the
 * bound arguments, run the SQL on each execute, and subscribe to the tables they read. Write
 * methods run at once and then notify listeners of addressable_unit_fts. Nullable id arguments
 * switch the SQL between IS and = so that a null argument matches rows with a null column.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Statements run through the driver passed in, and TransacterImpl supplies notifyQueries and
 * transactions; notifications raised inside a transaction are held until it commits.
 */
class AddressableUnitFtsQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Counts FTS rows whose rowid belongs to a unit of the given version; COUNT(*) is never null, so
   * the non-null assertion cannot fail.
   */
  public fun countUnitFtsForVersion(document_version_id: String): Query<Long> =
      CountUnitFtsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts rows by the FTS table's own brain_id column without consulting addressable_unit, so it
   * also counts rows whose unit row no longer exists.
   */
  public fun countUnitFtsForBrain(brain_id: String?): Query<Long> = CountUnitFtsForBrainQuery(brain_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Searches one document's latest READY version and hands each row to the caller's mapper. unitId
   * comes from the FTS column and may be null, the joined unit columns are asserted non-null, and
   * pageNumber stays nullable. Cursor indexes 0 to 5 must stay in the SELECT order of
   * SearchUnitsInDocumentQuery.
   */
  public fun <T : Any> searchUnitsInDocument(
    documentId: String?,
    match: String,
    limit: Long,
    mapper: (
      unitId: String?,
      documentId: String,
      documentVersionId: String,
      sequence: Long,
      unitType: String,
      pageNumber: Long?,
    ) -> T,
  ): Query<T> = SearchUnitsInDocumentQuery(documentId, match, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  /**
   * Same search, using the SearchUnitsInDocument constructor as the mapper.
   */
  public fun searchUnitsInDocument(
    documentId: String?,
    match: String,
    limit: Long,
  ): Query<SearchUnitsInDocument> = searchUnitsInDocument(documentId, match, limit, ::SearchUnitsInDocument)

  /**
   * Brain-wide form of the document search, with the same column order and null rules; rows come
   * from every READY document in the brain, restricted to each document's latest version.
   */
  public fun <T : Any> searchUnitsInBrain(
    brainId: String?,
    match: String,
    limit: Long,
    mapper: (
      unitId: String?,
      documentId: String,
      documentVersionId: String,
      sequence: Long,
      unitType: String,
      pageNumber: Long?,
    ) -> T,
  ): Query<T> = SearchUnitsInBrainQuery(brainId, match, limit) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)
    )
  }

  public fun searchUnitsInBrain(
    brainId: String?,
    match: String,
    limit: Long,
  ): Query<SearchUnitsInBrain> = searchUnitsInBrain(brainId, match, limit, ::SearchUnitsInBrain)

  /**
   * Returns one row per matching document with its match count; the limit caps the number of
   * documents, not the number of matched units.
   */
  public fun <T : Any> countUnitMatchesPerDocumentInBrain(
    brainId: String?,
    match: String,
    limit: Long,
    mapper: (documentId: String, matches: Long) -> T,
  ): Query<T> = CountUnitMatchesPerDocumentInBrainQuery(brainId, match, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun countUnitMatchesPerDocumentInBrain(
    brainId: String?,
    match: String,
    limit: Long,
  ): Query<CountUnitMatchesPerDocumentInBrain> = countUnitMatchesPerDocumentInBrain(brainId, match, limit,
      ::CountUnitMatchesPerDocumentInBrain)

  /**
   * Counts matches within one explicitly given version, whatever the document's status or latest
   * version, unlike the search methods.
   */
  public fun countUnitMatchesForVersion(
    documentId: String?,
    documentVersionId: String,
    match: String,
  ): Query<Long> =
      CountUnitMatchesForVersionQuery(documentId, documentVersionId, match) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keyset paging over a version's matches: pass the last sequence already seen to get the next
   * page. Example with limit 2: if a first call returns sequences 3 and 7, the next call passes
   * afterSequence 7 and starts at the following match.
   */
  public fun <T : Any> selectMatchedUnitsForVersionAfterSequence(
    documentId: String?,
    documentVersionId: String,
    afterSequence: Long,
    match: String,
    limit: Long,
    mapper: (id: String, sequence: Long) -> T,
  ): Query<T> = SelectMatchedUnitsForVersionAfterSequenceQuery(documentId, documentVersionId, afterSequence, match,
      limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectMatchedUnitsForVersionAfterSequence(
    documentId: String?,
    documentVersionId: String,
    afterSequence: Long,
    match: String,
    limit: Long,
  ): Query<SelectMatchedUnitsForVersionAfterSequence> = selectMatchedUnitsForVersionAfterSequence(documentId,
      documentVersionId, afterSequence, match, limit, ::SelectMatchedUnitsForVersionAfterSequence)

  /**
   * Returns every match of the version in sequence order with no limit, so the result size grows
   * with the number of matches.
   */
  public fun <T : Any> selectMatchedUnitsForVersion(
    documentId: String?,
    documentVersionId: String,
    match: String,
    mapper: (id: String, sequence: Long) -> T,
  ): Query<T> = SelectMatchedUnitsForVersionQuery(documentId, documentVersionId, match) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectMatchedUnitsForVersion(
    documentId: String?,
    documentVersionId: String,
    match: String,
  ): Query<SelectMatchedUnitsForVersion> = selectMatchedUnitsForVersion(documentId, documentVersionId,
      match, ::SelectMatchedUnitsForVersion)

  /**
   * Indexes one unit's text. rowid must be the unit's internal_id, because every join and the
   * version delete find FTS rows through that value.
   */
  public fun insertUnitFtsRow(
    rowid: Long,
    text: String?,
    locators: String?,
    brain_id: String?,
    document_id: String?,
    unit_id: String?,
  ): QueryResult<Long> {
    // The SQL text is fixed, so a constant identifier lets the driver reuse the prepared
    // statement; the same number is passed to notifyQueries below.
    val result = driver.execute(-1499143610, """
        |INSERT INTO addressable_unit_fts(rowid, text, locators, brain_id, document_id, unit_id)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Parameters bind by zero-based index in the order of the column list; text, locators
          // and the three ids may all be null.
          bindLong(0, rowid)
          bindString(1, text)
          bindString(2, locators)
          bindString(3, brain_id)
          bindString(4, document_id)
          bindString(5, unit_id)
        }
    // Notifies after the insert has run, so listeners re-query only once the row exists; every
    // query here that reads addressable_unit_fts subscribes under that table name.
    notifyQueries(-1499143610) { emit ->
      emit("addressable_unit_fts")
    }
    return result
  }

  /**
   * Finds the version's FTS rows through addressable_unit, so it must run before that version's
   * unit rows are deleted; otherwise the subquery finds no ids and the FTS rows remain.
   */
  public fun deleteUnitFtsForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(407890225,
        """
        |DELETE FROM addressable_unit_fts
        |WHERE rowid IN (SELECT internal_id FROM addressable_unit WHERE document_version_id = ?)
        """.trimMargin(), 1) {
          bindString(0, document_version_id)
        }
    notifyQueries(407890225) { emit ->
      emit("addressable_unit_fts")
    }
    return result
  }

  /**
   * Deletes by the FTS table's own document_id column, so it does not depend on unit rows still
   * existing.
   */
  public fun deleteUnitFtsForDocument(document_id: String?): QueryResult<Long> {
    // The SQL text differs between the null and non-null cases, so the identifier is null and the
    // driver prepares the statement fresh. Example: null gives "WHERE document_id IS ?", which
    // matches null columns, whereas "= ?" bound to null would match no row.
    val result = driver.execute(null,
        """DELETE FROM addressable_unit_fts WHERE document_id ${ if (document_id == null) "IS" else "=" } ?""",
        1) {
          bindString(0, document_id)
        }
    // Notifies the same table name as the insert, so open queries over the FTS table re-run after
    // the delete.
    notifyQueries(-1688498206) { emit ->
      emit("addressable_unit_fts")
    }
    return result
  }

  /**
   * Brain-scoped delete on the FTS brain_id column; a null argument selects rows whose brain_id is
   * null through IS.
   */
  public fun deleteUnitFtsForBrain(brain_id: String?): QueryResult<Long> {
    val result = driver.execute(null,
        """DELETE FROM addressable_unit_fts WHERE brain_id ${ if (brain_id == null) "IS" else "=" } ?""",
        1) {
          bindString(0, brain_id)
        }
    notifyQueries(-2118231665) { emit ->
      emit("addressable_unit_fts")
    }
    return result
  }

  /**
   * Backs countUnitFtsForVersion; document_version_id is kept so each execute binds it again.
   */
  private inner class CountUnitFtsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to both tables because the count depends on the FTS rows and on which units
     * belong to the version; writes in this class notify only addressable_unit_fts.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit_fts", "addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit_fts", "addressable_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1724753269,
        """
    |SELECT COUNT(*) FROM addressable_unit_fts
    |WHERE rowid IN (SELECT internal_id FROM addressable_unit WHERE document_version_id = ?)
    """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnitFts.sq:countUnitFtsForVersion"
  }

  private inner class CountUnitFtsForBrainQuery<out T : Any>(
    public val brain_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only to the FTS table, since its SQL reads no other table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit_fts", listener = listener)
    }

    /**
     * Identifier is null because the comparison operator depends on whether brain_id is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT COUNT(*) FROM addressable_unit_fts WHERE brain_id ${ if (brain_id == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "AddressableUnitFts.sq:countUnitFtsForBrain"
  }

  /**
   * Holds the search arguments; each execute runs the SQL again with them, so results follow the
   * current data after a notified change.
   */
  private inner class SearchUnitsInDocumentQuery<out T : Any>(
    public val documentId: String?,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens to document, since a status change or a new latest_version_id alters which rows
     * qualify.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit_fts", "addressable_unit", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit_fts", "addressable_unit", "document", listener = listener)
    }

    /**
     * Filters on the FTS document_id column, then keeps only units of a READY document whose
     * version equals its latest_version_id. Rows are ordered by sequence before LIMIT, so the
     * first matches in sequence order come back. The MATCH argument is passed to the full-text
     * engine as its query expression, so that engine's query syntax applies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT addressable_unit_fts.unit_id, u.document_id, u.document_version_id, u.sequence, u.unit_type, u.page_number
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |JOIN document d ON d.id = u.document_id
    |WHERE addressable_unit_fts.document_id ${ if (documentId == null) "IS" else "=" } ?
    |    AND d.status = 'READY'
    |    AND u.document_version_id = d.latest_version_id
    |    AND addressable_unit_fts MATCH ?
    |ORDER BY u.sequence
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      // Binding order follows the placeholders: document id, match expression, then limit.
      bindString(0, documentId)
      bindString(1, match)
      bindLong(2, limit)
    }

    override fun toString(): String = "AddressableUnitFts.sq:searchUnitsInDocument"
  }

  private inner class SearchUnitsInBrainQuery<out T : Any>(
    public val brainId: String?,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit_fts", "addressable_unit", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit_fts", "addressable_unit", "document", listener = listener)
    }

    /**
     * Orders by document id and then sequence before LIMIT, so the limit counts rows across the
     * whole brain. Example with limit 3: if the first document in id order has 5 matches, all
     * three rows come from it and later documents are not reached.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT addressable_unit_fts.unit_id, u.document_id, u.document_version_id, u.sequence, u.unit_type, u.page_number
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |JOIN document d ON d.id = u.document_id
    |WHERE addressable_unit_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |    AND d.status = 'READY'
    |    AND u.document_version_id = d.latest_version_id
    |    AND addressable_unit_fts MATCH ?
    |ORDER BY u.document_id, u.sequence
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, brainId)
      bindString(1, match)
      bindLong(2, limit)
    }

    override fun toString(): String = "AddressableUnitFts.sq:searchUnitsInBrain"
  }

  private inner class CountUnitMatchesPerDocumentInBrainQuery<out T : Any>(
    public val brainId: String?,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", "addressable_unit_fts", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", "addressable_unit_fts", "document", listener = listener)
    }

    /**
     * Ranks documents by match count, highest first, breaking ties by document id. Example with
     * limit 2 and counts A=4, B=4, C=1: rows A and B are returned and C is dropped.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT u.document_id, COUNT(*) AS matches
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |JOIN document d ON d.id = u.document_id
    |WHERE addressable_unit_fts.brain_id ${ if (brainId == null) "IS" else "=" } ?
    |    AND d.status = 'READY'
    |    AND u.document_version_id = d.latest_version_id
    |    AND addressable_unit_fts MATCH ?
    |GROUP BY u.document_id
    |ORDER BY matches DESC, u.document_id
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, brainId)
      bindString(1, match)
      bindLong(2, limit)
    }

    override fun toString(): String = "AddressableUnitFts.sq:countUnitMatchesPerDocumentInBrain"
  }

  private inner class CountUnitMatchesForVersionQuery<out T : Any>(
    public val documentId: String?,
    public val documentVersionId: String,
    public val match: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit_fts", "addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit_fts", "addressable_unit", listener = listener)
    }

    /**
     * Does not join document, so it counts matches in any version, including one that is not the
     * latest or whose document is not READY; both the FTS document_id and the unit's version must
     * match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COUNT(*)
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |WHERE addressable_unit_fts.document_id ${ if (documentId == null) "IS" else "=" } ?
    |    AND u.document_version_id = ?
    |    AND addressable_unit_fts MATCH ?
    """.trimMargin(), mapper, 3) {
      bindString(0, documentId)
      bindString(1, documentVersionId)
      bindString(2, match)
    }

    override fun toString(): String = "AddressableUnitFts.sq:countUnitMatchesForVersion"
  }

  private inner class SelectMatchedUnitsForVersionAfterSequenceQuery<out T : Any>(
    public val documentId: String?,
    public val documentVersionId: String,
    public val afterSequence: Long,
    public val match: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", "addressable_unit_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", "addressable_unit_fts", listener = listener)
    }

    /**
     * The strict greater-than excludes the sequence passed in, so the row that ended the previous
     * page is not repeated; ordering by sequence before LIMIT keeps pages contiguous.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT u.id, u.sequence
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |WHERE addressable_unit_fts.document_id ${ if (documentId == null) "IS" else "=" } ?
    |    AND u.document_version_id = ?
    |    AND u.sequence > ?
    |    AND addressable_unit_fts MATCH ?
    |ORDER BY u.sequence
    |LIMIT ?
    """.trimMargin(), mapper, 5) {
      bindString(0, documentId)
      bindString(1, documentVersionId)
      // afterSequence binds at index 2, between the version id and the match expression, following
      // the placeholder order rather than the method's parameter order.
      bindLong(2, afterSequence)
      bindString(3, match)
      bindLong(4, limit)
    }

    override fun toString(): String =
        "AddressableUnitFts.sq:selectMatchedUnitsForVersionAfterSequence"
  }

  private inner class SelectMatchedUnitsForVersionQuery<out T : Any>(
    public val documentId: String?,
    public val documentVersionId: String,
    public val match: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", "addressable_unit_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", "addressable_unit_fts", listener = listener)
    }

    /**
     * Same filter as the paged query, without the sequence bound or LIMIT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT u.id, u.sequence
    |FROM addressable_unit_fts
    |JOIN addressable_unit u ON u.internal_id = addressable_unit_fts.rowid
    |WHERE addressable_unit_fts.document_id ${ if (documentId == null) "IS" else "=" } ?
    |    AND u.document_version_id = ?
    |    AND addressable_unit_fts MATCH ?
    |ORDER BY u.sequence
    """.trimMargin(), mapper, 3) {
      bindString(0, documentId)
      bindString(1, documentVersionId)
      bindString(2, match)
    }

    override fun toString(): String = "AddressableUnitFts.sq:selectMatchedUnitsForVersion"
  }
}
