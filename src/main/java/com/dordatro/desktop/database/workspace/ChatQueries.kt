/*
 * Wraps the SQL for chat threads, turns, messages, citations, pins, presentations and feedback
 * behind typed Kotlin calls on one SqlDriver. Reads return Query objects. Each Query runs its SQL
 * when executed, turns every cursor row into a value through a mapper, and registers listeners on
 * the tables it reads. The overloads without a mapper pass a row-class constructor as that mapper.
 * Writes run driver.execute with positional bindings and then call notifyQueries with the names of
 * the tables they touch, which makes any live Query listening on those tables run again. Instant
 * columns are stored as longs and converted through the constructor's adapters on every bind and
 * every read.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * Holds the driver through TransacterImpl, so several writes can be grouped inside transaction {
 * }; TransacterImpl holds back notifications raised inside such a block until the block ends. Each
 * adapter is used here only for the Instant columns of its own table. A value written with one
 * adapter's encode is later read back with the same adapter's decode, so each pair must
 * round-trip.
 */
public class ChatQueries(
  driver: SqlDriver,
  private val chat_threadAdapter: Chat_thread.Adapter,
  private val chat_turnAdapter: Chat_turn.Adapter,
  private val chat_messageAdapter: Chat_message.Adapter,
  private val chat_pinAdapter: Chat_pin.Adapter,
  private val chat_message_feedbackAdapter: Chat_message_feedback.Adapter,
) : TransacterImpl(driver) {
  /**
   * Uses the Query factory with a fixed table list, so the result runs again whenever a write
   * notifies chat_thread. The SQL has no WHERE clause, so every row of chat_thread is returned,
   * ordered by updated_at descending. id ASC breaks ties, so two threads with the same updated_at
   * keep a stable order. Columns are read by position 0 to 4 in SELECT order, and each !! means a
   * NULL in that column throws while the row is mapped.
   */
  public fun <T : Any> selectThreadsForWorkspace(mapper: (
    id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
    scope_kind: String,
  ) -> T): Query<T> = Query(-1_117_488_704, arrayOf("chat_thread"), driver, "Chat.sq",
      "selectThreadsForWorkspace", """
  |SELECT id, title, created_at, updated_at, scope_kind
  |FROM chat_thread
  |ORDER BY updated_at DESC, id ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      chat_threadAdapter.created_atAdapter.decode(cursor.getLong(2)!!),
      chat_threadAdapter.updated_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4)!!
    )
  }

  /**
   * All threads, most recently updated first.
   */
  public fun selectThreadsForWorkspace(): Query<Chat_thread> = selectThreadsForWorkspace(::Chat_thread)

  /**
   * Looks up one thread by id. The query object keeps the id, so every execute binds it again. An
   * unknown id gives no rows, so executeAsOneOrNull returns null and executeAsOne throws.
   */
  public fun <T : Any> selectThreadById(id: String, mapper: (
    id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
    scope_kind: String,
  ) -> T): Query<T> = SelectThreadByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      chat_threadAdapter.created_atAdapter.decode(cursor.getLong(2)!!),
      chat_threadAdapter.updated_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getString(4)!!
    )
  }

  /**
   * The mapper is the Chat_thread constructor, whose parameters match the five selected columns in
   * order and type.
   */
  public fun selectThreadById(id: String): Query<Chat_thread> = selectThreadById(id, ::Chat_thread)

  /**
   * The ids among [id] that still exist in the `brain` table.
   */
  public fun selectScopeBrainWorkspaces(id: Collection<String>): Query<String> = SelectScopeBrainWorkspacesQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the brains linked to one thread, in ascending position. The listener is on
   * chat_thread_brain only, so insertThreadBrain and deleteThreadBrains refresh it, but thread
   * writes do not.
   */
  public fun <T : Any> selectThreadBrains(thread_id: String, mapper: (
    thread_id: String,
    brain_id: String,
    position: Long,
  ) -> T): Query<T> = SelectThreadBrainsQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectThreadBrains(thread_id: String): Query<Chat_thread_brain> = selectThreadBrains(thread_id, ::Chat_thread_brain)

  /**
   * Returns every thread-brain link for all threads in one pass, sorted by thread_id and then by
   * position, so a caller can walk the rows and start a new group whenever thread_id changes.
   * Example: stored rows (a,x,1), (a,y,0), (b,z,0) come back as (a,y,0), (a,x,1), (b,z,0).
   */
  public fun <T : Any> selectAllThreadBrains(mapper: (
    thread_id: String,
    brain_id: String,
    position: Long,
  ) -> T): Query<T> = Query(-1_285_511_597, arrayOf("chat_thread_brain"), driver, "Chat.sq",
      "selectAllThreadBrains", """
  |SELECT thread_id, brain_id, position
  |FROM chat_thread_brain
  |ORDER BY thread_id ASC, position ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectAllThreadBrains(): Query<Chat_thread_brain> = selectAllThreadBrains(::Chat_thread_brain)

  /**
   * Reads the full turn row. completed_at is nullable: getLong(4) stays null until
   * updateTurnStatus or failRunningTurns writes a time, and decode is skipped for null. The last
   * four text columns are read without !! and may be null.
   */
  public fun <T : Any> selectTurnById(id: String, mapper: (
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
    completed_at: Instant?,
    scope_kind: String,
    answer_category: String?,
    manifest_hash: String?,
    choice_set_handle: String?,
    answer_check: String?,
  ) -> T): Query<T> = SelectTurnByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_turnAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { chat_turnAdapter.completed_atAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  public fun selectTurnById(id: String): Query<Chat_turn> = selectTurnById(id, ::Chat_turn)

  /**
   * Returns all turns of a thread, oldest first. id ASC decides the order of turns created at the
   * same instant, so the sequence is the same on every run.
   */
  public fun <T : Any> selectTurnsForThread(thread_id: String, mapper: (
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
    completed_at: Instant?,
    scope_kind: String,
    answer_category: String?,
    manifest_hash: String?,
    choice_set_handle: String?,
    answer_check: String?,
  ) -> T): Query<T> = SelectTurnsForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_turnAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { chat_turnAdapter.completed_atAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  public fun selectTurnsForThread(thread_id: String): Query<Chat_turn> = selectTurnsForThread(thread_id, ::Chat_turn)

  /**
   * Matches the literal text 'RUNNING'. This is the same condition failRunningTurns uses, so this
   * query returns exactly the turns that failRunningTurns would mark FAILED at that moment.
   */
  public fun selectRunningTurnIds(): Query<String> = Query(1_625_545_137, arrayOf("chat_turn"), driver, "Chat.sq",
      "selectRunningTurnIds", "SELECT id FROM chat_turn WHERE status = 'RUNNING'") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Rows come from chat_turn_brain_scope alone, not from the brain table. The display name is
   * therefore the text passed to insertTurnScope when the turn was scoped. Rows are sorted by
   * position ascending.
   */
  public fun <T : Any> selectTurnScope(turn_id: String, mapper: (
    turn_id: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    position: Long,
  ) -> T): Query<T> = SelectTurnScopeQuery(turn_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectTurnScope(turn_id: String): Query<Chat_turn_brain_scope> = selectTurnScope(turn_id, ::Chat_turn_brain_scope)

  /**
   * Returns the columns that updateTurnScopeKind and updateTurnAnswerCategory write, without
   * answer_check or timestamps. scope_kind must be non-null, while the other three columns may be
   * null. It listens on chat_turn, so any turn update makes it run again.
   */
  public fun <T : Any> selectTurnAgentState(id: String, mapper: (
    scope_kind: String,
    answer_category: String?,
    manifest_hash: String?,
    choice_set_handle: String?,
  ) -> T): Query<T> = SelectTurnAgentStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun selectTurnAgentState(id: String): Query<SelectTurnAgentState> = selectTurnAgentState(id,
      ::SelectTurnAgentState)

  /**
   * Returns scope_kind as last set by updateThreadScopeKind. insertThread does not bind this
   * column, so a new thread carries whatever the schema gives it, and a NULL there would make the
   * !! throw.
   */
  public fun selectThreadScopeKind(id: String): Query<String> = SelectThreadScopeKindQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns a thread's messages in display order: created_at ascending, then role descending, then
   * id ascending. At equal timestamps, roles that sort later as text come first.
   * selectCitationsForThread sorts messages by the same three keys, so its citation groups line up
   * with these rows.
   */
  public fun <T : Any> selectMessagesForThread(thread_id: String, mapper: (
    id: String,
    thread_id: String,
    turn_id: String,
    role: String,
    content: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectMessagesForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      chat_messageAdapter.created_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  public fun selectMessagesForThread(thread_id: String): Query<Chat_message> = selectMessagesForThread(thread_id,
      ::Chat_message)

  /**
   * The last [turns] turns of a thread created before [before], each joined
   * to its messages. The LEFT JOIN keeps a turn without messages as a single
   * row whose message columns are null.
   */
  public fun <T : Any> selectRecentTurnContext(
    threadId: String,
    before: Instant,
    turns: Long,
    mapper: (
      turn_id: String,
      status: String,
      answer_category: String?,
      message_id: String?,
      thread_id: String?,
      role: String?,
      content: String?,
      message_created_at: Instant?,
    ) -> T,
  ): Query<T> = SelectRecentTurnContextQuery(threadId, before, turns) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)?.let { chat_messageAdapter.created_atAdapter.decode(it) }
    )
  }

  /**
   * This overload maps each joined row into SelectRecentTurnContext, whose message fields are
   * nullable to hold the rows of turns that have no messages.
   */
  public fun selectRecentTurnContext(
    threadId: String,
    before: Instant,
    turns: Long,
  ): Query<SelectRecentTurnContext> = selectRecentTurnContext(threadId, before, turns, ::SelectRecentTurnContext)

  /**
   * Returns the newest messages first, capped at limit rows. Its keys (created_at DESC, role ASC,
   * id DESC) are the exact reverse of selectMessagesForThread, so reversing the result gives the
   * tail of that list in the same order. Example: with limit 2 and messages m1, m2, m3 in thread
   * order, it returns m3, m2, which reversed is m2, m3.
   */
  public fun <T : Any> selectRecentMessages(
    thread_id: String,
    limit: Long,
    mapper: (
      id: String,
      thread_id: String,
      turn_id: String,
      role: String,
      content: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectRecentMessagesQuery(thread_id, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      chat_messageAdapter.created_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  public fun selectRecentMessages(thread_id: String, limit: Long): Query<Chat_message> = selectRecentMessages(thread_id,
      limit, ::Chat_message)

  /**
   * Returns the messages of one turn that have a given role. The SQL has no ORDER BY, so if
   * several messages match, their order is not fixed by this query.
   */
  public fun <T : Any> selectMessageForTurn(
    turn_id: String,
    role: String,
    mapper: (
      id: String,
      thread_id: String,
      turn_id: String,
      role: String,
      content: String,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectMessageForTurnQuery(turn_id, role) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      chat_messageAdapter.created_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  public fun selectMessageForTurn(turn_id: String, role: String): Query<Chat_message> = selectMessageForTurn(turn_id,
      role, ::Chat_message)

  /**
   * Looks up one message by id. An unknown id gives no rows.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    thread_id: String,
    turn_id: String,
    role: String,
    content: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      chat_messageAdapter.created_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  public fun selectMessageById(id: String): Query<Chat_message> = selectMessageById(id, ::Chat_message)

  /**
   * Returns a message's citations ordered by ordinal. All ten columns are read with !!, so stored
   * rows must have no NULLs. insertCitation binds all ten from non-null parameters.
   */
  public fun <T : Any> selectCitationsForMessage(message_id: String, mapper: (
    message_id: String,
    ordinal: Long,
    source_label: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    document_id: String,
    document_version_id: String,
    display_name_snapshot: String,
    source_range_type: String,
    source_range_data: String,
  ) -> T): Query<T> = SelectCitationsForMessageQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  public fun selectCitationsForMessage(message_id: String): Query<Chat_message_citation> = selectCitationsForMessage(message_id,
      ::Chat_message_citation)

  /**
   * Returns citations for every message in the thread, through a join on chat_message. Sorting
   * first by the message keys of selectMessagesForThread and then by ordinal keeps each message's
   * citations together, in the same message order. It listens on both tables, because a new
   * message or a new citation can change the result.
   */
  public fun <T : Any> selectCitationsForThread(thread_id: String, mapper: (
    message_id: String,
    ordinal: Long,
    source_label: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    document_id: String,
    document_version_id: String,
    display_name_snapshot: String,
    source_range_type: String,
    source_range_data: String,
  ) -> T): Query<T> = SelectCitationsForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  public fun selectCitationsForThread(thread_id: String): Query<Chat_message_citation> = selectCitationsForThread(thread_id,
      ::Chat_message_citation)

  /**
   * Returns one row per thread that has at least one citation. cited_sources counts distinct
   * document_id values, so citing one document from three messages, or from two versions of it,
   * adds 1. Threads without citations are missing from the result rather than returned with 0.
   */
  public fun <T : Any> selectCitedSourceCountsByThread(mapper: (thread_id: String, cited_sources: Long) -> T): Query<T> =
      Query(182_483_608, arrayOf("chat_message", "chat_message_citation"), driver, "Chat.sq",
      "selectCitedSourceCountsByThread", """
  |SELECT m.thread_id AS thread_id, COUNT(DISTINCT c.document_id) AS cited_sources
  |FROM chat_message_citation c
  |JOIN chat_message m ON m.id = c.message_id
  |GROUP BY m.thread_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectCitedSourceCountsByThread(): Query<SelectCitedSourceCountsByThread> = selectCitedSourceCountsByThread(::SelectCitedSourceCountsByThread)

  /**
   * Returns every pin, with no filter and no ORDER BY. pinned_at is decoded through
   * chat_pinAdapter.
   */
  public fun <T : Any> selectAllPins(mapper: (
    brain_id: String,
    thread_id: String,
    pinned_at: Instant,
  ) -> T): Query<T> = Query(-706_186_006, arrayOf("chat_pin"), driver, "Chat.sq", "selectAllPins",
      "SELECT brain_id, thread_id, pinned_at FROM chat_pin") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      chat_pinAdapter.pinned_atAdapter.decode(cursor.getLong(2)!!)
    )
  }

  public fun selectAllPins(): Query<Chat_pin> = selectAllPins(::Chat_pin)

  /**
   * count(*) always yields exactly one row, with 0 for a brain that has no pins, so executeAsOne
   * is safe to call on the result.
   */
  public fun countPinsForBrain(brain_id: String): Query<Long> = CountPinsForBrainQuery(brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts link rows in chat_thread_brain for the brain, not rows in chat_thread. One row is
   * returned even when the count is 0.
   */
  public fun countThreadsForBrain(brain_id: String): Query<Long> = CountThreadsForBrainQuery(brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The correlated subquery finds the largest ASSISTANT created_at in each thread, and the outer
   * query keeps ASSISTANT messages at exactly that time. If two ASSISTANT messages in one thread
   * share that time, both come back, giving the thread two rows. substr counts from 1, so shorter
   * content is returned whole. Threads with no ASSISTANT message have no row.
   */
  public fun <T : Any> selectLatestAnswerPreviews(mapper: (thread_id: String, preview: String) -> T): Query<T> =
      Query(-341_926_235, arrayOf("chat_message"), driver, "Chat.sq", "selectLatestAnswerPreviews",
      """
  |SELECT m.thread_id AS thread_id, substr(m.content, 1, 240) AS preview
  |FROM chat_message m
  |WHERE m.role = 'ASSISTANT'
  |  AND m.created_at = (
  |      SELECT max(m2.created_at) FROM chat_message m2
  |      WHERE m2.thread_id = m.thread_id AND m2.role = 'ASSISTANT'
  |  )
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Per thread, the first 240 characters of its latest ASSISTANT message.
   */
  public fun selectLatestAnswerPreviews(): Query<SelectLatestAnswerPreviews> = selectLatestAnswerPreviews(::SelectLatestAnswerPreviews)

  /**
   * Returns the presentation stored for one message. The listener is only on
   * chat_message_presentation, so message writes alone do not refresh it.
   */
  public fun <T : Any> selectPresentationForMessage(message_id: String, mapper: (
    message_id: String,
    schema_version: Long,
    document: String,
  ) -> T): Query<T> = SelectPresentationForMessageQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectPresentationForMessage(message_id: String): Query<Chat_message_presentation> =
      selectPresentationForMessage(message_id, ::Chat_message_presentation)

  /**
   * Returns the presentations of every message in a thread, through a join on chat_message. No
   * ORDER BY is given, so rows carry message_id to be matched to messages rather than relying on
   * their position.
   */
  public fun <T : Any> selectPresentationsForThread(thread_id: String, mapper: (
    message_id: String,
    schema_version: Long,
    document: String,
  ) -> T): Query<T> = SelectPresentationsForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectPresentationsForThread(thread_id: String): Query<Chat_message_presentation> =
      selectPresentationsForThread(thread_id, ::Chat_message_presentation)

  /**
   * reason is the only nullable column. updated_at is stored by upsertFeedback but is not selected
   * here.
   */
  public fun <T : Any> selectFeedbackForMessage(message_id: String, mapper: (
    message_id: String,
    feedback_id: String,
    rating: String,
    reason: String?,
  ) -> T): Query<T> = SelectFeedbackForMessageQuery(message_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun selectFeedbackForMessage(message_id: String): Query<SelectFeedbackForMessage> =
      selectFeedbackForMessage(message_id, ::SelectFeedbackForMessage)

  /**
   * Returns feedback for all messages of a thread, through a join on chat_message. The query
   * listens on both tables, and its rows are unordered.
   */
  public fun <T : Any> selectFeedbackForThread(thread_id: String, mapper: (
    message_id: String,
    feedback_id: String,
    rating: String,
    reason: String?,
  ) -> T): Query<T> = SelectFeedbackForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun selectFeedbackForThread(thread_id: String): Query<SelectFeedbackForThread> =
      selectFeedbackForThread(thread_id, ::SelectFeedbackForThread)

  /**
   * Binds four values. scope_kind is not in the column list, so a new thread gets whatever the
   * schema supplies for it. The QueryResult wraps the driver's result for the statement.
   */
  public fun insertThread(
    id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1_863_314_044,
        """
    |INSERT INTO chat_thread(id, title, created_at, updated_at)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      // Bind indexes start at 0 and follow the order of the ? marks in the SQL. The post-increment
      // moves each bind to the next slot, so reordering these lines would swap column values.
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, title)
      // Timestamps go through the thread adapter's encode, so they are stored in the same form
      // that the chat_thread reads decode.
      bindLong(parameterIndex++, chat_threadAdapter.created_atAdapter.encode(created_at))
      bindLong(parameterIndex++, chat_threadAdapter.updated_atAdapter.encode(updated_at))
    }
    // Notifies listeners registered on chat_thread, so every live thread query runs again. Inside
    // a transaction, the notification waits until the transaction ends.
    notifyQueries(1_863_314_044) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * The parameter order (title, updated_at, id) follows the SQL, not the table's column order.
   * Bumping updated_at moves the thread to the top of selectThreadsForWorkspace. An unknown id
   * updates no rows and raises no error.
   */
  public fun updateThreadTitle(
    title: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-232_680_148,
        """
    |UPDATE chat_thread
    |SET title = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, title)
      bindLong(parameterIndex++, chat_threadAdapter.updated_atAdapter.encode(updated_at))
      bindString(parameterIndex++, id)
    }
    notifyQueries(-232_680_148) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * Changes only updated_at, which is the sort key of selectThreadsForWorkspace. Example: touching
   * a thread with an instant newer than all others lists it first.
   */
  public fun touchThread(updated_at: Instant, id: String): QueryResult<Long> {
    val result = driver.execute(354_869_936,
        """
    |UPDATE chat_thread
    |SET updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, chat_threadAdapter.updated_atAdapter.encode(updated_at))
      bindString(parameterIndex++, id)
    }
    notifyQueries(354_869_936) { emit ->
      emit("chat_thread")
    }
    return result
  }

  public fun deleteThread(id: String): QueryResult<Long> {
    val result = driver.execute(349_188_078,
        """
    |DELETE FROM chat_thread
    |WHERE id = ?
    """.trimMargin(), 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }
    // Emits six tables, not just chat_thread. Listeners on messages, pins, thread brains, document
    // filters and turns all run again after a thread delete, so any rows the schema removes
    // together with the thread show up in those queries.
    notifyQueries(349_188_078) { emit ->
      emit("chat_message")
      emit("chat_pin")
      emit("chat_thread")
      emit("chat_thread_brain")
      emit("chat_thread_document_filter")
      emit("chat_turn")
    }
    return result
  }

  /**
   * position is stored exactly as given. Both thread-brain reads sort by it, so the order they
   * return follows the values callers pass here.
   */
  public fun insertThreadBrain(
    thread_id: String,
    brain_id: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-943_546_918,
        """
    |INSERT INTO chat_thread_brain(thread_id, brain_id, position)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
      bindString(parameterIndex++, brain_id)
      bindLong(parameterIndex++, position)
    }
    notifyQueries(-943_546_918) { emit ->
      emit("chat_thread_brain")
    }
    return result
  }

  /**
   * Deletes every link row of the thread, whatever its position. Only chat_thread_brain listeners
   * are notified.
   */
  public fun deleteThreadBrains(thread_id: String): QueryResult<Long> {
    val result = driver.execute(584_058_315, """
    |DELETE FROM chat_thread_brain
    |WHERE thread_id = ?
    """.trimMargin(), 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }
    notifyQueries(584_058_315) { emit ->
      emit("chat_thread_brain")
    }
    return result
  }

  /**
   * completed_at is written as a NULL literal, so a new turn never starts with a completion time.
   * status is whatever the caller passes. Only the exact text 'RUNNING' is later matched by
   * selectRunningTurnIds and failRunningTurns.
   */
  public fun insertTurn(
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(368_431_471,
        """
    |INSERT INTO chat_turn(id, thread_id, status, created_at, completed_at)
    |VALUES (?, ?, ?, ?, NULL)
    """.trimMargin(), 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, thread_id)
      bindString(parameterIndex++, status)
      bindLong(parameterIndex++, chat_turnAdapter.created_atAdapter.encode(created_at))
    }
    notifyQueries(368_431_471) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Writes status and completed_at together. Passing null for completed_at stores NULL, which
   * clears any earlier time.
   */
  public fun updateTurnStatus(
    status: String,
    completed_at: Instant?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(723_165_265,
        """
    |UPDATE chat_turn
    |SET status = ?, completed_at = ?
    |WHERE id = ?
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, status)
      // let skips encode when the value is null, so bindLong receives null and binds SQL NULL.
      bindLong(parameterIndex++, completed_at?.let { chat_turnAdapter.completed_atAdapter.encode(it) })
      bindString(parameterIndex++, id)
    }
    notifyQueries(723_165_265) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Marks every turn that is still RUNNING as FAILED, completed at [completed_at].
   */
  public fun failRunningTurns(completed_at: Instant?): QueryResult<Long> {
    // Both the new status and the WHERE condition are literals. A null completed_at stores NULL on
    // every matched turn. When no turn is running, no rows change.
    val result = driver.execute(-596_656_338, """
    |UPDATE chat_turn
    |SET status = 'FAILED', completed_at = ?
    |WHERE status = 'RUNNING'
    """.trimMargin(), 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, completed_at?.let { chat_turnAdapter.completed_atAdapter.encode(it) })
    }
    notifyQueries(-596_656_338) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Stores a copy of the display name next to brain_id. selectTurnScope returns this stored copy.
   */
  public fun insertTurnScope(
    turn_id: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_037_104_603,
        """
    |INSERT INTO chat_turn_brain_scope(turn_id, brain_id, brain_display_name_snapshot, position)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
      bindString(parameterIndex++, brain_id)
      bindString(parameterIndex++, brain_display_name_snapshot)
      bindLong(parameterIndex++, position)
    }
    notifyQueries(-1_037_104_603) { emit ->
      emit("chat_turn_brain_scope")
    }
    return result
  }

  /**
   * Sets manifest_hash together with scope_kind, so passing null for manifest_hash clears an
   * earlier hash.
   */
  public fun updateTurnScopeKind(
    scope_kind: String,
    manifest_hash: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(107_217_737,
        """
    |UPDATE chat_turn SET scope_kind = ?, manifest_hash = ? WHERE id = ?
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, scope_kind)
      bindString(parameterIndex++, manifest_hash)
      bindString(parameterIndex++, id)
    }
    notifyQueries(107_217_737) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Both columns are replaced on each call. A null choice_set_handle clears the stored one even
   * when answer_category is non-null.
   */
  public fun updateTurnAnswerCategory(
    answer_category: String?,
    choice_set_handle: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(514_114_619,
        """UPDATE chat_turn SET answer_category = ?, choice_set_handle = ? WHERE id = ?""", 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, answer_category)
      bindString(parameterIndex++, choice_set_handle)
      bindString(parameterIndex++, id)
    }
    notifyQueries(514_114_619) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Writes only answer_check. Of the reads here, only selectTurnById and selectTurnsForThread
   * return this column; selectTurnAgentState does not.
   */
  public fun updateTurnAnswerCheck(answer_check: String?, id: String): QueryResult<Long> {
    val result = driver.execute(1_831_890_667, """UPDATE chat_turn SET answer_check = ? WHERE id = ?""",
        2) {
      var parameterIndex = 0
      bindString(parameterIndex++, answer_check)
      bindString(parameterIndex++, id)
    }
    notifyQueries(1_831_890_667) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Does not change updated_at, so the thread keeps its place in selectThreadsForWorkspace.
   */
  public fun updateThreadScopeKind(scope_kind: String, id: String): QueryResult<Long> {
    val result = driver.execute(715_623_644, """UPDATE chat_thread SET scope_kind = ? WHERE id = ?""", 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, scope_kind)
      bindString(parameterIndex++, id)
    }
    notifyQueries(715_623_644) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * Both thread_id and turn_id are stored. Thread-level reads filter on thread_id, while
   * selectMessageForTurn and selectRecentTurnContext go through turn_id. The two views agree only
   * when turn_id names a turn of that same thread.
   */
  public fun insertMessage(
    id: String,
    thread_id: String,
    turn_id: String,
    role: String,
    content: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-73_944_619,
        """
    |INSERT INTO chat_message(id, thread_id, turn_id, role, content, created_at)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, thread_id)
      bindString(parameterIndex++, turn_id)
      bindString(parameterIndex++, role)
      bindString(parameterIndex++, content)
      bindLong(parameterIndex++, chat_messageAdapter.created_atAdapter.encode(created_at))
    }
    notifyQueries(-73_944_619) { emit ->
      emit("chat_message")
    }
    return result
  }

  /**
   * Ten positional binds in column order. ordinal sets the order of a message's citations in both
   * citation reads.
   */
  public fun insertCitation(
    message_id: String,
    ordinal: Long,
    source_label: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    document_id: String,
    document_version_id: String,
    display_name_snapshot: String,
    source_range_type: String,
    source_range_data: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_022_071_513,
        """
    |INSERT INTO chat_message_citation(message_id, ordinal, source_label, brain_id,
    |    brain_display_name_snapshot, document_id, document_version_id, display_name_snapshot,
    |    source_range_type, source_range_data)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 10) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
      bindLong(parameterIndex++, ordinal)
      bindString(parameterIndex++, source_label)
      bindString(parameterIndex++, brain_id)
      bindString(parameterIndex++, brain_display_name_snapshot)
      bindString(parameterIndex++, document_id)
      bindString(parameterIndex++, document_version_id)
      bindString(parameterIndex++, display_name_snapshot)
      bindString(parameterIndex++, source_range_type)
      bindString(parameterIndex++, source_range_data)
    }
    notifyQueries(1_022_071_513) { emit ->
      emit("chat_message_citation")
    }
    return result
  }

  /**
   * OR IGNORE turns a constraint conflict into a skipped row instead of an error. The earlier
   * pinned_at stays, and no row changes. Listeners on chat_pin are notified either way.
   */
  public fun insertPin(
    brain_id: String,
    thread_id: String,
    pinned_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(427_522_659,
        "INSERT OR IGNORE INTO chat_pin(brain_id, thread_id, pinned_at) VALUES (?, ?, ?)", 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
      bindString(parameterIndex++, thread_id)
      bindLong(parameterIndex++, chat_pinAdapter.pinned_atAdapter.encode(pinned_at))
    }
    notifyQueries(427_522_659) { emit ->
      emit("chat_pin")
    }
    return result
  }

  /**
   * Deleting a pin that does not exist changes no rows and raises no error.
   */
  public fun deletePin(brain_id: String, thread_id: String): QueryResult<Long> {
    val result = driver.execute(453_278_257,
        "DELETE FROM chat_pin WHERE brain_id = ? AND thread_id = ?", 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
      bindString(parameterIndex++, thread_id)
    }
    notifyQueries(453_278_257) { emit ->
      emit("chat_pin")
    }
    return result
  }

  /**
   * Removes pins whose brain is no longer attached to the pinned thread.
   */
  public fun deleteOrphanPins(): QueryResult<Long> {
    // Example: with pins (b1,t1) and (b2,t1), and chat_thread_brain holding only (t1,b1), only
    // (b1,t1) remains. The statement has no parameters, hence the 0 count and no binder block.
    val result = driver.execute(-1_524_964_854,
        """
    |DELETE FROM chat_pin
    |WHERE NOT EXISTS (
    |    SELECT 1 FROM chat_thread_brain tb
    |    WHERE tb.thread_id = chat_pin.thread_id AND tb.brain_id = chat_pin.brain_id
    |)
    """.trimMargin(), 0)
    notifyQueries(-1_524_964_854) { emit ->
      emit("chat_pin")
    }
    return result
  }

  /**
   * Unlike upsertFeedback, there is no ON CONFLICT clause, so a conflict with a table constraint
   * makes this insert fail.
   */
  public fun insertPresentation(
    message_id: String,
    schema_version: Long,
    document: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_683_276_276,
        """
    |INSERT INTO chat_message_presentation(message_id, schema_version, document)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
      bindLong(parameterIndex++, schema_version)
      bindString(parameterIndex++, document)
    }
    notifyQueries(-1_683_276_276) { emit ->
      emit("chat_message_presentation")
    }
    return result
  }

  /**
   * One feedback row per message: a second call for the same message
   * replaces rating, reason and updated_at but keeps the first feedback_id.
   */
  public fun upsertFeedback(
    message_id: String,
    feedback_id: String,
    rating: String,
    reason: String?,
    updated_at: Instant,
  ): QueryResult<Long> {
    // excluded refers to the row that failed to insert. The database accepts ON
    // CONFLICT(message_id) only when message_id carries a unique constraint or key.
    val result = driver.execute(-85_265_427,
        """
    |INSERT INTO chat_message_feedback(message_id, feedback_id, rating, reason, updated_at)
    |VALUES (?, ?, ?, ?, ?)
    |ON CONFLICT(message_id) DO UPDATE SET
    |    rating = excluded.rating,
    |    reason = excluded.reason,
    |    updated_at = excluded.updated_at
    """.trimMargin(), 5) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
      bindString(parameterIndex++, feedback_id)
      bindString(parameterIndex++, rating)
      bindString(parameterIndex++, reason)
      // A null reason binds NULL, and on conflict it also overwrites an earlier reason with NULL.
      bindLong(parameterIndex++, chat_message_feedbackAdapter.updated_atAdapter.encode(updated_at))
    }
    notifyQueries(-85_265_427) { emit ->
      emit("chat_message_feedback")
    }
    return result
  }

  /**
   * Query subclass for a select that takes a parameter. It keeps the argument so every execute
   * binds it again, and it attaches its listener to chat_thread so thread writes make it run
   * again.
   */
  private inner class SelectThreadByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_thread", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_048_631_025, """
        |SELECT id, title, created_at, updated_at, scope_kind
        |FROM chat_thread
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Chat.sq:selectThreadById"
  }

  /**
   * Listens on the brain table rather than any chat table, so only writes that notify brain
   * refresh it.
   */
  private inner class SelectScopeBrainWorkspacesQuery<out T : Any>(public val id: Collection<String>, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("brain", listener = listener)
    }

    /**
     * The SQL text is rebuilt on every execute because the number of placeholders follows id.size.
     * For that reason a null identifier is passed instead of a fixed statement number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per id in the IN list.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """
          |SELECT id
          |FROM brain
          |WHERE id IN $idIndexes
          """.trimMargin(), mapper, id.size) {
        var parameterIndex = 0
        // Binds ids in the collection's iteration order, one per placeholder. A duplicated id just
        // repeats a placeholder, and IN still matches each brain row once.
        id.forEach { bindString(parameterIndex++, it) }
      }
    }

    override fun toString(): String = "Chat.sq:selectScopeBrainWorkspaces"
  }

  private inner class SelectThreadBrainsQuery<out T : Any>(public val thread_id: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_thread_brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_thread_brain", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_588_640_868, """
        |SELECT thread_id, brain_id, position
        |FROM chat_thread_brain
        |WHERE thread_id = ?
        |ORDER BY position ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectThreadBrains"
  }

  private inner class SelectTurnByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn", listener = listener)
    }

    /**
     * Selects the ten turn columns in the order the selectTurnById mapper reads them. Adding a
     * column means changing both this SELECT and the cursor positions in that mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_067_345_116, """
        |SELECT id, thread_id, status, created_at, completed_at, scope_kind, answer_category, manifest_hash, choice_set_handle,
        |    answer_check
        |FROM chat_turn
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Chat.sq:selectTurnById"
  }

  private inner class SelectTurnsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-591_605_582, """
        |SELECT id, thread_id, status, created_at, completed_at, scope_kind, answer_category, manifest_hash, choice_set_handle,
        |    answer_check
        |FROM chat_turn
        |WHERE thread_id = ?
        |ORDER BY created_at ASC, id ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectTurnsForThread"
  }

  private inner class SelectTurnScopeQuery<out T : Any>(public val turn_id: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn_brain_scope", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn_brain_scope", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(351_892_290, """
        |SELECT turn_id, brain_id, brain_display_name_snapshot, position
        |FROM chat_turn_brain_scope
        |WHERE turn_id = ?
        |ORDER BY position ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
    }

    override fun toString(): String = "Chat.sq:selectTurnScope"
  }

  private inner class SelectTurnAgentStateQuery<out T : Any>(public val id: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_773_773_730, """
        |SELECT scope_kind, answer_category, manifest_hash, choice_set_handle
        |FROM chat_turn
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Chat.sq:selectTurnAgentState"
  }

  private inner class SelectThreadScopeKindQuery<out T : Any>(public val id: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_thread", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_036_352_073, "SELECT scope_kind FROM chat_thread WHERE id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Chat.sq:selectThreadScopeKind"
  }

  private inner class SelectMessagesForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-387_177_294, """
        |SELECT id, thread_id, turn_id, role, content, created_at
        |FROM chat_message
        |WHERE thread_id = ?
        |ORDER BY created_at ASC, role DESC, id ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectMessagesForThread"
  }

  /**
   * Keeps threadId, before and turns, so every re-run binds the same window. Listens on chat_turn
   * and chat_message because both tables feed the join.
   */
  private inner class SelectRecentTurnContextQuery<out T : Any>(
    public val threadId: String,
    public val before: Instant,
    public val turns: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_turn", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_turn", "chat_message", listener = listener)
    }

    /**
     * The inner select takes the newest turns created strictly before before, and the outer ORDER
     * BY puts them back oldest first. Example: for turns t1 to t4 created in order, with before
     * equal to t4's time and turns = 2, the inner select picks t3 and t2, and the output lists
     * t2's rows, then t3's. Within a turn, rows go by role descending.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_770_330_750, """
        |SELECT t.id AS turn_id, t.status, t.answer_category,
        |    m.id AS message_id, m.thread_id, m.role, m.content, m.created_at AS message_created_at
        |FROM chat_turn t
        |LEFT JOIN chat_message m ON m.turn_id = t.id
        |WHERE t.id IN (
        |    SELECT id FROM chat_turn
        |    WHERE thread_id = ? AND created_at < ?
        |    ORDER BY created_at DESC, id DESC
        |    LIMIT ?
        |)
        |ORDER BY t.created_at ASC, t.id ASC, m.role DESC
        """.trimMargin(), mapper, 3) {
      var parameterIndex = 0
      bindString(parameterIndex++, threadId)
      // before is encoded with the turn adapter because it is compared with chat_turn.created_at,
      // not with a message time.
      bindLong(parameterIndex++, chat_turnAdapter.created_atAdapter.encode(before))
      bindLong(parameterIndex++, turns)
    }

    override fun toString(): String = "Chat.sq:selectRecentTurnContext"
  }

  private inner class SelectRecentMessagesQuery<out T : Any>(
    public val thread_id: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(437_988_412, """
        |SELECT id, thread_id, turn_id, role, content, created_at
        |FROM chat_message
        |WHERE thread_id = ?
        |ORDER BY created_at DESC, role ASC, id DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
      // LIMIT applies after the descending sort, so the rows it drops are always the oldest
      // messages.
      bindLong(parameterIndex++, limit)
    }

    override fun toString(): String = "Chat.sq:selectRecentMessages"
  }

  private inner class SelectMessageForTurnQuery<out T : Any>(
    public val turn_id: String,
    public val role: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_350_446_508, """
        |SELECT id, thread_id, turn_id, role, content, created_at
        |FROM chat_message
        |WHERE turn_id = ? AND role = ?
        """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, turn_id)
      bindString(parameterIndex++, role)
    }

    override fun toString(): String = "Chat.sq:selectMessageForTurn"
  }

  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-335_207_132, """
        |SELECT id, thread_id, turn_id, role, content, created_at
        |FROM chat_message
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Chat.sq:selectMessageById"
  }

  private inner class SelectCitationsForMessageQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_citation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_citation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_216_656_437, """
        |SELECT message_id, ordinal, source_label, brain_id, brain_display_name_snapshot,
        |    document_id, document_version_id, display_name_snapshot, source_range_type, source_range_data
        |FROM chat_message_citation
        |WHERE message_id = ?
        |ORDER BY ordinal ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
    }

    override fun toString(): String = "Chat.sq:selectCitationsForMessage"
  }

  private inner class SelectCitationsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_citation", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_citation", "chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_766_399_004, """
        |SELECT c.message_id, c.ordinal, c.source_label, c.brain_id, c.brain_display_name_snapshot,
        |    c.document_id, c.document_version_id, c.display_name_snapshot, c.source_range_type,
        |    c.source_range_data
        |FROM chat_message_citation c
        |JOIN chat_message m ON m.id = c.message_id
        |WHERE m.thread_id = ?
        |ORDER BY m.created_at ASC, m.role DESC, m.id ASC, c.ordinal ASC
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectCitationsForThread"
  }

  private inner class CountPinsForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_pin", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_pin", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(517_825_857, "SELECT count(*) FROM chat_pin WHERE brain_id = ?", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "Chat.sq:countPinsForBrain"
  }

  private inner class CountThreadsForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_thread_brain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_thread_brain", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_128_379_072, "SELECT count(*) FROM chat_thread_brain WHERE brain_id = ?",
            mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "Chat.sq:countThreadsForBrain"
  }

  private inner class SelectPresentationForMessageQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_presentation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_presentation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(660_656_173, """
        |SELECT message_id, schema_version, document
        |FROM chat_message_presentation
        |WHERE message_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
    }

    override fun toString(): String = "Chat.sq:selectPresentationForMessage"
  }

  private inner class SelectPresentationsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_presentation", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_presentation", "chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_453_774_321, """
        |SELECT p.message_id, p.schema_version, p.document
        |FROM chat_message_presentation p
        |JOIN chat_message m ON m.id = p.message_id
        |WHERE m.thread_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectPresentationsForThread"
  }

  private inner class SelectFeedbackForMessageQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_feedback", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_feedback", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_471_346_008, """
        |SELECT message_id, feedback_id, rating, reason
        |FROM chat_message_feedback
        |WHERE message_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, message_id)
    }

    override fun toString(): String = "Chat.sq:selectFeedbackForMessage"
  }

  private inner class SelectFeedbackForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_message_feedback", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_message_feedback", "chat_message", listener = listener)
    }

    /**
     * The inner join means feedback rows whose message_id has no chat_message row are never
     * returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_104_710_503, """
        |SELECT f.message_id, f.feedback_id, f.rating, f.reason
        |FROM chat_message_feedback f
        |JOIN chat_message m ON m.id = f.message_id
        |WHERE m.thread_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectFeedbackForThread"
  }
}
