/*
 * Reads and writes chat scoping rows in five tables through a SQLDelight driver: document filters
 * per thread and per turn, each turn's source manifest and choice set, and citation anchors on
 * messages. Each read returns a Query object whose execute runs parameterised SQL and hands every
 * cursor row to a mapper that reads columns by index. Each insert or delete runs one statement and
 * then calls notifyQueries with its table name, so queries listening on that table are told to
 * re-run. Reads listen on the tables they select from, so writes made through this class reach
 * live readers.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group several of these inserts inside transaction { } and
 * have them commit or roll back together; every method here uses the driver passed in.
 */
public class ChatScopeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the thread's document ids sorted by position, and no rows when the thread has none;
   * the !! makes a NULL document_id throw while mapping instead of yielding a null.
   */
  public fun selectThreadDocumentFilter(thread_id: String): Query<String> =
      SelectThreadDocumentFilterQuery(thread_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Cursor indices 0, 1 and 2 follow the SELECT list, so reordering the columns in the SQL means
   * changing the indices here. No parameters are bound, so the Query factory is given the table
   * name to listen on and needs no private subclass. Rows come grouped by thread and then by
   * position, e.g. (t1, d2, 0), (t1, d1, 1), (t2, d5, 0).
   */
  public fun <T : Any> selectAllThreadDocumentFilters(mapper: (
    thread_id: String,
    document_id: String,
    position: Long,
  ) -> T): Query<T> = Query(625999176, arrayOf("chat_thread_document_filter"), driver,
      "ChatScope.sq", "selectAllThreadDocumentFilters",
      """
      |SELECT thread_id, document_id, position FROM chat_thread_document_filter
      |ORDER BY thread_id ASC, position ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Convenience overload that packs each row into Chat_thread_document_filter, in the same order
   * as the generic form.
   */
  public fun selectAllThreadDocumentFilters(): Query<Chat_thread_document_filter> =
      selectAllThreadDocumentFilters { thread_id, document_id, position ->
    Chat_thread_document_filter(
      thread_id,
      document_id,
      position
    )
  }

  /**
   * Same shape as selectThreadDocumentFilter, but it reads the per-turn filter table keyed by
   * turn_id.
   */
  public fun selectTurnDocumentFilter(turn_id: String): Query<String> = SelectTurnDocumentFilterQuery(turn_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Rows are sorted by position, and all five columns are read with !!, so a NULL in any of them
   * throws during mapping.
   */
  public fun <T : Any> selectTurnManifest(turn_id: String, mapper: (
    position: Long,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    source_revision_id: String,
  ) -> T): Query<T> = SelectTurnManifestQuery(turn_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * Convenience overload that builds a SelectTurnManifest per row from the five columns, in cursor
   * order.
   */
  public fun selectTurnManifest(turn_id: String): Query<SelectTurnManifest> = selectTurnManifest(turn_id) { position, brain_id, document_id, document_version_id,
      source_revision_id ->
    SelectTurnManifest(
      position,
      brain_id,
      document_id,
      document_version_id,
      source_revision_id
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so a turn with no manifest entries gives 0 rather than
   * an empty result. It listens on the same table as selectTurnManifest, so both refresh after
   * insertTurnManifestEntry.
   */
  public fun countTurnManifest(turn_id: String): Query<Long> = CountTurnManifestQuery(turn_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only columns 4 and 5 (document_version_id, source_revision_id) are read without !!, so they
   * may be null; the other six columns must be non-null or mapping throws.
   */
  public fun <T : Any> selectTurnChoices(turn_id: String, mapper: (
    position: Long,
    choice_id: String,
    reference_kind: String,
    reference_id: String,
    document_version_id: String?,
    source_revision_id: String?,
    alias: String,
    display_snapshot: String,
  ) -> T): Query<T> = SelectTurnChoicesQuery(turn_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Convenience overload that builds a SelectTurnChoices per row, passing the two nullable ids
   * through unchanged.
   */
  public fun selectTurnChoices(turn_id: String): Query<SelectTurnChoices> = selectTurnChoices(turn_id) { position, choice_id, reference_kind, reference_id, document_version_id,
      source_revision_id, alias, display_snapshot ->
    SelectTurnChoices(
      position,
      choice_id,
      reference_kind,
      reference_id,
      document_version_id,
      source_revision_id,
      alias,
      display_snapshot
    )
  }

  /**
   * Returns every anchor of one message. Because of the sort, anchors for ordinal 1 come before
   * ordinal 2, and within one ordinal they are ordered by occurrence, then unit_id, then
   * char_start, so the order is repeatable across runs.
   */
  public fun <T : Any> selectAnchorsForMessage(message_id: String, mapper: (
    ordinal: Long,
    occurrence: Long,
    claim_id: String,
    source_revision_id: String,
    unit_id: String,
    char_start: Long,
    char_end: Long,
    handle_version: Long,
    integrity_hash: String,
  ) -> T): Query<T> = SelectAnchorsForMessageQuery(message_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!
    )
  }

  /**
   * Convenience overload producing SelectAnchorsForMessage, with the nine columns in cursor order.
   */
  public fun selectAnchorsForMessage(message_id: String): Query<SelectAnchorsForMessage> =
      selectAnchorsForMessage(message_id) { ordinal, occurrence, claim_id, source_revision_id, unit_id,
      char_start, char_end, handle_version, integrity_hash ->
    SelectAnchorsForMessage(
      ordinal,
      occurrence,
      claim_id,
      source_revision_id,
      unit_id,
      char_start,
      char_end,
      handle_version,
      integrity_hash
    )
  }

  /**
   * Narrows selectAnchorsForMessage to a single citation ordinal. Because ordinal is fixed by the
   * argument it is not selected, which shifts every cursor index down by one compared with the
   * message-level query.
   */
  public fun <T : Any> selectAnchorsForCitation(
    message_id: String,
    ordinal: Long,
    mapper: (
      occurrence: Long,
      claim_id: String,
      source_revision_id: String,
      unit_id: String,
      char_start: Long,
      char_end: Long,
      handle_version: Long,
      integrity_hash: String,
    ) -> T,
  ): Query<T> = SelectAnchorsForCitationQuery(message_id, ordinal) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Convenience overload producing SelectAnchorsForCitation from the eight selected columns.
   */
  public fun selectAnchorsForCitation(message_id: String, ordinal: Long): Query<SelectAnchorsForCitation> = selectAnchorsForCitation(message_id, ordinal) { occurrence, claim_id,
      source_revision_id, unit_id, char_start, char_end, handle_version, integrity_hash ->
    SelectAnchorsForCitation(
      occurrence,
      claim_id,
      source_revision_id,
      unit_id,
      char_start,
      char_end,
      handle_version,
      integrity_hash
    )
  }

  /**
   * Covers all anchors in a thread by joining through chat_message. message_id is column 0 here,
   * so the indices are one higher than in selectAnchorsForMessage.
   */
  public fun <T : Any> selectAnchorsForThread(thread_id: String, mapper: (
    message_id: String,
    ordinal: Long,
    occurrence: Long,
    claim_id: String,
    source_revision_id: String,
    unit_id: String,
    char_start: Long,
    char_end: Long,
    handle_version: Long,
    integrity_hash: String,
  ) -> T): Query<T> = SelectAnchorsForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The ten selected columns line up with Chat_message_citation_anchor's constructor, so rows map
   * straight onto that row type.
   */
  public fun selectAnchorsForThread(thread_id: String): Query<Chat_message_citation_anchor> =
      selectAnchorsForThread(thread_id) { message_id, ordinal, occurrence, claim_id, source_revision_id,
      unit_id, char_start, char_end, handle_version, integrity_hash ->
    Chat_message_citation_anchor(
      message_id,
      ordinal,
      occurrence,
      claim_id,
      source_revision_id,
      unit_id,
      char_start,
      char_end,
      handle_version,
      integrity_hash
    )
  }

  /**
   * Returns the driver's QueryResult for the statement; listeners are notified only after execute
   * returns, so a statement that throws notifies no one.
   */
  public fun insertThreadDocumentFilter(
    thread_id: String,
    document_id: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(604706125, """
        |INSERT INTO chat_thread_document_filter(thread_id, document_id, position)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Values bind in the order of the ? placeholders starting at index 0, so the bind calls
          // must follow the column list in the INSERT.
          var parameterIndex = 0
          bindString(parameterIndex++, thread_id)
          bindString(parameterIndex++, document_id)
          bindLong(parameterIndex++, position)
        }
    // Uses the statement's own identifier and emits the table name, so both thread filter reads,
    // the single-thread one and the all-threads one, get the notice.
    notifyQueries(604706125) { emit -> emit("chat_thread_document_filter") }
    return result
  }

  /**
   * Removes every filter row for the thread; with no matching rows nothing is deleted, yet
   * listeners are still notified.
   */
  public fun deleteThreadDocumentFilter(thread_id: String): QueryResult<Long> {
    val result = driver.execute(-517739713, """DELETE FROM chat_thread_document_filter WHERE thread_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, thread_id)
        }
    notifyQueries(-517739713) { emit -> emit("chat_thread_document_filter") }
    return result
  }

  /**
   * Writes one document into a turn's filter; listeners of selectTurnDocumentFilter are notified
   * through the table name.
   */
  public fun insertTurnDocumentFilter(
    turn_id: String,
    document_id: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-933818752, """
        |INSERT INTO chat_turn_document_filter(turn_id, document_id, position)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, turn_id)
          bindString(parameterIndex++, document_id)
          bindLong(parameterIndex++, position)
        }
    notifyQueries(-933818752) { emit -> emit("chat_turn_document_filter") }
    return result
  }

  /**
   * Adds one manifest row at the given position; selectTurnManifest and countTurnManifest both
   * listen on this table and are notified.
   */
  public fun insertTurnManifestEntry(
    turn_id: String,
    position: Long,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    source_revision_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1333595178, """
        |INSERT INTO chat_turn_source_manifest(turn_id, position, brain_id, document_id, document_version_id, source_revision_id)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, turn_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, brain_id)
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, document_version_id)
          bindString(parameterIndex++, source_revision_id)
        }
    notifyQueries(-1333595178) { emit -> emit("chat_turn_source_manifest") }
    return result
  }

  /**
   * document_version_id and source_revision_id are the only nullable parameters, matching the
   * columns selectTurnChoices reads without !!.
   */
  public fun insertTurnChoice(
    turn_id: String,
    position: Long,
    choice_id: String,
    reference_kind: String,
    reference_id: String,
    document_version_id: String?,
    source_revision_id: String?,
    alias: String,
    display_snapshot: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1873035090, """
        |INSERT INTO chat_turn_choice_set(
        |    turn_id, position, choice_id, reference_kind, reference_id, document_version_id, source_revision_id,
        |    alias, display_snapshot
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, turn_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, choice_id)
          bindString(parameterIndex++, reference_kind)
          bindString(parameterIndex++, reference_id)
          // Binding a null String stores SQL NULL, which selectTurnChoices reads back as null.
          bindString(parameterIndex++, document_version_id)
          bindString(parameterIndex++, source_revision_id)
          bindString(parameterIndex++, alias)
          bindString(parameterIndex++, display_snapshot)
        }
    notifyQueries(-1873035090) { emit -> emit("chat_turn_choice_set") }
    return result
  }

  /**
   * Stores one anchor for a citation ordinal of a message; character offsets and handle_version
   * are bound as longs in placeholder order.
   */
  public fun insertCitationAnchor(
    message_id: String,
    ordinal: Long,
    occurrence: Long,
    claim_id: String,
    source_revision_id: String,
    unit_id: String,
    char_start: Long,
    char_end: Long,
    handle_version: Long,
    integrity_hash: String,
  ): QueryResult<Long> {
    val result = driver.execute(-42852180, """
        |INSERT INTO chat_message_citation_anchor(
        |    message_id, ordinal, occurrence, claim_id, source_revision_id, unit_id, char_start, char_end,
        |    handle_version, integrity_hash
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          var parameterIndex = 0
          bindString(parameterIndex++, message_id)
          bindLong(parameterIndex++, ordinal)
          bindLong(parameterIndex++, occurrence)
          bindString(parameterIndex++, claim_id)
          bindString(parameterIndex++, source_revision_id)
          bindString(parameterIndex++, unit_id)
          bindLong(parameterIndex++, char_start)
          bindLong(parameterIndex++, char_end)
          bindLong(parameterIndex++, handle_version)
          bindString(parameterIndex++, integrity_hash)
        }
    // Only chat_message_citation_anchor is emitted, which reaches all three anchor reads,
    // including the thread join that also listens on chat_message.
    notifyQueries(-42852180) { emit -> emit("chat_message_citation_anchor") }
    return result
  }

  /**
   * Inner class so it can reach the enclosing driver. Query calls addListener and removeListener
   * as observers attach and detach, and each registers with the driver under the table name.
   */
  private inner class SelectThreadDocumentFilterQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_thread_document_filter", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_thread_document_filter", listener = listener)
    }

    /**
     * Runs the SQL again on every execution with the stored thread_id, passing the caller's mapper
     * to the driver; the 1 is the placeholder count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-889927664, """
    |SELECT document_id FROM chat_thread_document_filter
    |WHERE thread_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "ChatScope.sq:selectThreadDocumentFilter"
  }

  /**
   * Same pattern as the thread filter query, bound to turn_id and the per-turn filter table.
   */
  private inner class SelectTurnDocumentFilterQuery<out T : Any>(
    public val turn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn_document_filter", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn_document_filter", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-997943805, """
    |SELECT document_id FROM chat_turn_document_filter
    |WHERE turn_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
    }

    override fun toString(): String = "ChatScope.sq:selectTurnDocumentFilter"
  }

  /**
   * Holds turn_id for repeated executions and listens only on chat_turn_source_manifest.
   */
  private inner class SelectTurnManifestQuery<out T : Any>(
    public val turn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn_source_manifest", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn_source_manifest", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-201775169, """
    |SELECT position, brain_id, document_id, document_version_id, source_revision_id
    |FROM chat_turn_source_manifest
    |WHERE turn_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
    }

    override fun toString(): String = "ChatScope.sq:selectTurnManifest"
  }

  /**
   * Shares its listener table with SelectTurnManifestQuery, so any manifest write re-runs both the
   * count and the list.
   */
  private inner class CountTurnManifestQuery<out T : Any>(
    public val turn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn_source_manifest", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn_source_manifest", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-529554748, """SELECT COUNT(*) FROM chat_turn_source_manifest WHERE turn_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
    }

    override fun toString(): String = "ChatScope.sq:countTurnManifest"
  }

  /**
   * Listens on chat_turn_choice_set, the table insertTurnChoice notifies.
   */
  private inner class SelectTurnChoicesQuery<out T : Any>(
    public val turn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn_choice_set", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn_choice_set", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1156639586, """
    |SELECT position, choice_id, reference_kind, reference_id, document_version_id, source_revision_id, alias, display_snapshot
    |FROM chat_turn_choice_set
    |WHERE turn_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
    }

    override fun toString(): String = "ChatScope.sq:selectTurnChoices"
  }

  /**
   * Keyed by message_id alone and listening on the anchor table only.
   */
  private inner class SelectAnchorsForMessageQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_citation_anchor", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_citation_anchor", listener = listener)
    }

    /**
     * The four sort keys give a fixed order even when one ordinal has several anchors at the same
     * occurrence in different units or at different offsets.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-30787607,
        """
    |SELECT ordinal, occurrence, claim_id, source_revision_id, unit_id, char_start, char_end, handle_version, integrity_hash
    |FROM chat_message_citation_anchor
    |WHERE message_id = ?
    |ORDER BY ordinal ASC, occurrence ASC, unit_id ASC, char_start ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
    }

    override fun toString(): String = "ChatScope.sq:selectAnchorsForMessage"
  }

  /**
   * Carries two keys, message_id and ordinal, which are both bound on every execution.
   */
  private inner class SelectAnchorsForCitationQuery<out T : Any>(
    public val message_id: String,
    public val ordinal: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_citation_anchor", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_citation_anchor", listener = listener)
    }

    /**
     * Two placeholders: message_id binds at index 0 and ordinal at index 1, matching the WHERE
     * clause order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1935028411,
        """
    |SELECT occurrence, claim_id, source_revision_id, unit_id, char_start, char_end, handle_version, integrity_hash
    |FROM chat_message_citation_anchor
    |WHERE message_id = ? AND ordinal = ?
    |ORDER BY occurrence ASC, unit_id ASC, char_start ASC
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
      bindLong(parameterIndex++, ordinal)
    }

    override fun toString(): String = "ChatScope.sq:selectAnchorsForCitation"
  }

  /**
   * Listens on both tables in the join, so a change to chat_message rows, not only to anchors,
   * also re-runs this query.
   */
  private inner class SelectAnchorsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_citation_anchor", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_citation_anchor", "chat_message", listener = listener)
    }

    /**
     * The inner join keeps only anchors whose message_id matches a chat_message row in the
     * requested thread. Sorting by message_id first gives each message's anchors as one run,
     * ordered within it as in selectAnchorsForMessage.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(63590888,
        """
    |SELECT a.message_id, a.ordinal, a.occurrence, a.claim_id, a.source_revision_id, a.unit_id, a.char_start, a.char_end,
    |       a.handle_version, a.integrity_hash
    |FROM chat_message_citation_anchor a
    |JOIN chat_message m ON m.id = a.message_id
    |WHERE m.thread_id = ?
    |ORDER BY a.message_id ASC, a.ordinal ASC, a.occurrence ASC, a.unit_id ASC, a.char_start ASC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "ChatScope.sq:selectAnchorsForThread"
  }
}
