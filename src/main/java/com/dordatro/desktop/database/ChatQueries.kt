/*
 * Gives typed reads and writes over the chat tables (threads, each thread's ordered brain list,
 * turns, per-turn brain scope, messages and citations) plus one lookup in the brain table, all
 * through one SqlDriver. Each read comes in two forms. The generic form takes a column mapper and
 * returns a SQLDelight Query. The plain form passes a mapper that builds the row class. The
 * private inner Query classes keep the bound arguments, run the SQL when executed, and register
 * listeners on the tables they read. Each write runs driver.execute and then notifyQueries with
 * the tables it affects, so that listening queries re-run. Instant columns go through the adapters
 * given to the constructor: encoded to Long on write and decoded on read, so an adapter's encode
 * and decode must agree.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * Takes one adapter for each table that has Instant columns. The thread-brain, turn-scope and
 * citation tables store only strings and longs, so they need no adapter. Transactions come from
 * TransacterImpl; notifications raised inside a transaction are held back until it commits.
 */
public class ChatQueries(
  driver: SqlDriver,
  private val chat_threadAdapter: Chat_thread.Adapter,
  private val chat_turnAdapter: Chat_turn.Adapter,
  private val chat_messageAdapter: Chat_message.Adapter,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 4 follow the SELECT list in SelectThreadsForWorkspaceQuery, so reordering
   * that list means changing these indexes too. Each !! assumes a non-null column, and a NULL in
   * the database throws when the row is mapped. Rows come back newest updated_at first, and id
   * breaks ties.
   */
  public fun <T : Any> selectThreadsForWorkspace(workspace_id: String, mapper: (
    id: String,
    workspace_id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectThreadsForWorkspaceQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_threadAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      chat_threadAdapter.updated_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  /**
   * The lambda parameter is named workspace_id_ so it does not shadow the outer workspace_id
   * argument; the row class gets the value read from the cursor.
   */
  public fun selectThreadsForWorkspace(workspace_id: String): Query<Chat_thread> =
      selectThreadsForWorkspace(workspace_id) { id, workspace_id_, title, created_at, updated_at ->
    Chat_thread(
      id,
      workspace_id_,
      title,
      created_at,
      updated_at
    )
  }

  /**
   * Matches on id with no ORDER BY or LIMIT, so whether at most one row comes back depends only on
   * the table's key, not on this query.
   */
  public fun <T : Any> selectThreadById(id: String, mapper: (
    id: String,
    workspace_id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectThreadByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_threadAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      chat_threadAdapter.updated_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  public fun selectThreadById(id: String): Query<Chat_thread> = selectThreadById(id) { id_, workspace_id, title, created_at, updated_at ->
    Chat_thread(
      id_,
      workspace_id,
      title,
      created_at,
      updated_at
    )
  }

  /**
   * Reads the brain table, not a chat table, and listens only to "brain", so chat writes never
   * re-run it. Every element of the collection becomes its own bound placeholder, and a repeated
   * id is bound twice but still matches the same rows.
   */
  public fun <T : Any> selectScopeBrainWorkspaces(id: Collection<String>, mapper: (id: String, workspace_id: String) -> T): Query<T> =
      SelectScopeBrainWorkspacesQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectScopeBrainWorkspaces(id: Collection<String>): Query<SelectScopeBrainWorkspaces> =
      selectScopeBrainWorkspaces(id) { id_, workspace_id ->
    SelectScopeBrainWorkspaces(
      id_,
      workspace_id
    )
  }

  /**
   * Returns one thread's brain rows sorted by position ascending. The positions are whatever
   * insertThreadBrain stored, so gaps or repeats show up here unchanged.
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

  public fun selectThreadBrains(thread_id: String): Query<Chat_thread_brain> =
      selectThreadBrains(thread_id) { thread_id_, brain_id, position ->
    Chat_thread_brain(
      thread_id_,
      brain_id,
      position
    )
  }

  /**
   * This read takes no parameters, so it uses the base Query constructor directly instead of an
   * inner class. Rows sort by thread_id and then position, so every thread's rows are contiguous
   * and already in order. For example, rows (t2,b,0), (t1,a,1), (t1,c,0) come back as (t1,c,0),
   * (t1,a,1), (t2,b,0).
   */
  public fun <T : Any> selectAllThreadBrains(mapper: (
    thread_id: String,
    brain_id: String,
    position: Long,
  ) -> T): Query<T> = Query(649442412, arrayOf("chat_thread_brain"), driver, "Chat.sq",
      "selectAllThreadBrains",
      """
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

  /**
   * Builds Chat_thread_brain from the three columns in the order the generic overload passes them.
   */
  public fun selectAllThreadBrains(): Query<Chat_thread_brain> = selectAllThreadBrains { thread_id, brain_id, position ->
    Chat_thread_brain(
      thread_id,
      brain_id,
      position
    )
  }

  /**
   * completed_at is nullable. When column 4 is NULL, the let block is skipped and the adapter is
   * never called, so the mapper gets null. A turn written by insertTurn reads back this way until
   * updateTurnStatus sets a time.
   */
  public fun <T : Any> selectTurnById(id: String, mapper: (
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
    completed_at: Instant?,
  ) -> T): Query<T> = SelectTurnByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_turnAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { chat_turnAdapter.completed_atAdapter.decode(it) }
    )
  }

  public fun selectTurnById(id: String): Query<Chat_turn> = selectTurnById(id) { id_, thread_id, status, created_at, completed_at ->
    Chat_turn(
      id_,
      thread_id,
      status,
      created_at,
      completed_at
    )
  }

  /**
   * Returns a thread's turns oldest first by created_at, with id deciding between turns created at
   * the same encoded instant.
   */
  public fun <T : Any> selectTurnsForThread(thread_id: String, mapper: (
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
    completed_at: Instant?,
  ) -> T): Query<T> = SelectTurnsForThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      chat_turnAdapter.created_atAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { chat_turnAdapter.completed_atAdapter.decode(it) }
    )
  }

  /**
   * The parameter is named thread_id_ so it does not shadow the outer thread_id argument.
   */
  public fun selectTurnsForThread(thread_id: String): Query<Chat_turn> = selectTurnsForThread(thread_id) { id, thread_id_, status, created_at, completed_at ->
    Chat_turn(
      id,
      thread_id_,
      status,
      created_at,
      completed_at
    )
  }

  /**
   * Compares status with the literal 'RUNNING', so only an exact, case-sensitive match is
   * returned. It selects the same rows that failRunningTurns later updates, which lets a caller
   * read the ids before marking them failed.
   */
  public fun selectRunningTurnIds(): Query<String> = Query(1410868344, arrayOf("chat_turn"),
      driver, "Chat.sq", "selectRunningTurnIds", "SELECT id FROM chat_turn WHERE status = 'RUNNING'") {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads the per-turn brain list with the display name stored when the scope row was inserted,
   * sorted by position. Later renames of a brain do not change these rows.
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

  public fun selectTurnScope(turn_id: String): Query<Chat_turn_brain_scope> = selectTurnScope(turn_id) { turn_id_, brain_id, brain_display_name_snapshot, position ->
    Chat_turn_brain_scope(
      turn_id_,
      brain_id,
      brain_display_name_snapshot,
      position
    )
  }

  /**
   * Returns all of a thread's messages by created_at ascending. When two messages share a
   * timestamp, role sorts descending by string comparison and id ascending after that. For
   * example, if two rows at the same instant had roles "user" and "assistant", "user" would come
   * first because "u" sorts after "a".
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

  public fun selectMessagesForThread(thread_id: String): Query<Chat_message> = selectMessagesForThread(thread_id) { id, thread_id_, turn_id, role, content, created_at ->
    Chat_message(
      id,
      thread_id_,
      turn_id,
      role,
      content,
      created_at
    )
  }

  /**
   * Every sort key is the reverse of selectMessagesForThread, so this returns the newest `limit`
   * messages in exactly the reverse of the full-thread order. For five messages m1 to m5, oldest
   * first, a limit of 2 yields m5 and then m4, and a caller must reverse the list to show it
   * chronologically.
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

  public fun selectRecentMessages(thread_id: String, limit: Long): Query<Chat_message> = selectRecentMessages(thread_id, limit) { id, thread_id_, turn_id, role, content, created_at ->
    Chat_message(
      id,
      thread_id_,
      turn_id,
      role,
      content,
      created_at
    )
  }

  /**
   * Filters on both turn_id and role without ORDER BY, so if several rows match, their order is
   * whatever the database yields.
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

  public fun selectMessageForTurn(turn_id: String, role: String): Query<Chat_message> =
      selectMessageForTurn(turn_id, role) { id, thread_id, turn_id_, role_, content, created_at ->
    Chat_message(
      id,
      thread_id,
      turn_id_,
      role_,
      content,
      created_at
    )
  }

  /**
   * Looks a message up by id alone; like the other id lookups, how many rows it returns depends on
   * the table's key.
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

  public fun selectMessageById(id: String): Query<Chat_message> = selectMessageById(id) { id_, thread_id, turn_id, role, content, created_at ->
    Chat_message(
      id_,
      thread_id,
      turn_id,
      role,
      content,
      created_at
    )
  }

  /**
   * Returns a message's citations by ordinal ascending. source_range_type and source_range_data
   * are passed through as raw strings, and parsing them is up to the caller.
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

  public fun selectCitationsForMessage(message_id: String): Query<Chat_message_citation> =
      selectCitationsForMessage(message_id) { message_id_, ordinal, source_label, brain_id, brain_display_name_snapshot, document_id, document_version_id, display_name_snapshot, source_range_type, source_range_data ->
    Chat_message_citation(
      message_id_,
      ordinal,
      source_label,
      brain_id,
      brain_display_name_snapshot,
      document_id,
      document_version_id,
      display_name_snapshot,
      source_range_type,
      source_range_data
    )
  }

  /**
   * Returns citations for every message in a thread, in the same message order as
   * selectMessagesForThread (created_at, then role descending, then id) and by ordinal within each
   * message. A citation whose message_id has no chat_message row drops out of the inner join.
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

  public fun selectCitationsForThread(thread_id: String): Query<Chat_message_citation> =
      selectCitationsForThread(thread_id) { message_id, ordinal, source_label, brain_id, brain_display_name_snapshot, document_id, document_version_id, display_name_snapshot, source_range_type, source_range_data ->
    Chat_message_citation(
      message_id,
      ordinal,
      source_label,
      brain_id,
      brain_display_name_snapshot,
      document_id,
      document_version_id,
      display_name_snapshot,
      source_range_type,
      source_range_data
    )
  }

  /**
   * Both timestamps are supplied by the caller and encoded separately, so a new thread can start
   * with any updated_at. Listeners on chat_thread are notified after the insert runs. If the
   * insert throws, notifyQueries is not reached.
   */
  public fun insertThread(
    id: String,
    workspace_id: String,
    title: String,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(530771011, """
        |INSERT INTO chat_thread(id, workspace_id, title, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, workspace_id)
          bindString(2, title)
          bindLong(3, chat_threadAdapter.created_atAdapter.encode(created_at))
          bindLong(4, chat_threadAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(530771011) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * Writes updated_at together with the title, so a rename also moves the thread in the updated_at
   * DESC order of selectThreadsForWorkspace. The argument order title, updated_at, id matches the
   * placeholder order.
   */
  public fun updateThreadTitle(
    title: String,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1378117691, """
        |UPDATE chat_thread
        |SET title = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, title)
          bindLong(1, chat_threadAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(-1378117691) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * Changes only updated_at. It is the way to move a thread up the workspace list without renaming
   * it, for example after insertMessage, which does not touch chat_thread.
   */
  public fun touchThread(updated_at: Instant, id: String): QueryResult<Long> {
    val result = driver.execute(450432009, """
        |UPDATE chat_thread
        |SET updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, chat_threadAdapter.updated_atAdapter.encode(updated_at))
          bindString(1, id)
        }
    notifyQueries(450432009) { emit ->
      emit("chat_thread")
    }
    return result
  }

  /**
   * Besides chat_thread, this notifies listeners on chat_message, chat_thread_brain and chat_turn,
   * so queries over those tables re-run after the thread row is deleted. The turn-scope and
   * citation tables are not in this list.
   */
  public fun deleteThread(id: String): QueryResult<Long> {
    val result = driver.execute(-983354955, """
        |DELETE FROM chat_thread
        |WHERE id = ?
        """.trimMargin(), 1) {
      bindString(0, id)
    }
    notifyQueries(-983354955) { emit ->
      emit("chat_message")
      emit("chat_thread")
      emit("chat_thread_brain")
      emit("chat_turn")
    }
    return result
  }

  /**
   * The position is stored as given: nothing renumbers existing rows or checks for a repeated
   * position. Ordering in selectThreadBrains depends entirely on these values.
   */
  public fun insertThreadBrain(
    thread_id: String,
    brain_id: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-2088984461, """
        |INSERT INTO chat_thread_brain(thread_id, brain_id, position)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, thread_id)
          bindString(1, brain_id)
          bindLong(2, position)
        }
    notifyQueries(-2088984461) { emit ->
      emit("chat_thread_brain")
    }
    return result
  }

  /**
   * Removes every brain row for the thread. Followed by insertThreadBrain calls inside one
   * transaction, it replaces the list with a single notification at commit instead of one per
   * statement.
   */
  public fun deleteThreadBrains(thread_id: String): QueryResult<Long> {
    val result = driver.execute(-564767150, """
        |DELETE FROM chat_thread_brain
        |WHERE thread_id = ?
        """.trimMargin(), 1) {
      bindString(0, thread_id)
    }
    notifyQueries(-564767150) { emit ->
      emit("chat_thread_brain")
    }
    return result
  }

  /**
   * completed_at is written as a literal NULL rather than bound, so only four arguments are bound.
   * A new turn reads back with a null completed_at until updateTurnStatus or failRunningTurns sets
   * one.
   */
  public fun insertTurn(
    id: String,
    thread_id: String,
    status: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-182675210, """
        |INSERT INTO chat_turn(id, thread_id, status, created_at, completed_at)
        |VALUES (?, ?, ?, ?, NULL)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, thread_id)
          bindString(2, status)
          bindLong(3, chat_turnAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(-182675210) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Sets status and completed_at together. Passing a null completed_at binds NULL through bindLong
   * and clears the column instead of leaving it unchanged.
   */
  public fun updateTurnStatus(
    status: String,
    completed_at: Instant?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1933141656, """
        |UPDATE chat_turn
        |SET status = ?, completed_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, status)
          bindLong(1, completed_at?.let { chat_turnAdapter.completed_atAdapter.encode(it) })
          bindString(2, id)
        }
    notifyQueries(1933141656) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Marks every turn whose status is exactly 'RUNNING' as 'FAILED' in one statement and gives them
   * all the same completed_at, which may be NULL. For example, with three RUNNING turns and one in
   * another status, the three are updated and the fourth is untouched.
   */
  public fun failRunningTurns(completed_at: Instant?): QueryResult<Long> {
    val result = driver.execute(613320053, """
        |UPDATE chat_turn
        |SET status = 'FAILED', completed_at = ?
        |WHERE status = 'RUNNING'
        """.trimMargin(), 1) {
      bindLong(0, completed_at?.let { chat_turnAdapter.completed_atAdapter.encode(it) })
    }
    notifyQueries(613320053) { emit ->
      emit("chat_turn")
    }
    return result
  }

  /**
   * Stores the brain's display name as a string taken at insert time, so selectTurnScope keeps
   * showing that value even if the brain is later renamed. The position is stored without any
   * check.
   */
  public fun insertTurnScope(
    turn_id: String,
    brain_id: String,
    brain_display_name_snapshot: String,
    position: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-443883778, """
        |INSERT INTO chat_turn_brain_scope(turn_id, brain_id, brain_display_name_snapshot, position)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, turn_id)
          bindString(1, brain_id)
          bindString(2, brain_display_name_snapshot)
          bindLong(3, position)
        }
    notifyQueries(-443883778) { emit ->
      emit("chat_turn_brain_scope")
    }
    return result
  }

  /**
   * The caller supplies the id and created_at. The message sort order in selectMessagesForThread
   * depends on created_at, then role, then id. Only chat_message listeners are notified, so the
   * thread's updated_at stays the same unless touchThread is also called.
   */
  public fun insertMessage(
    id: String,
    thread_id: String,
    turn_id: String,
    role: String,
    content: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1566894318, """
        |INSERT INTO chat_message(id, thread_id, turn_id, role, content, created_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, thread_id)
          bindString(2, turn_id)
          bindString(3, role)
          bindString(4, content)
          bindLong(5, chat_messageAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(1566894318) { emit ->
      emit("chat_message")
    }
    return result
  }

  /**
   * Binds ten columns in the same order as the column list. Only chat_message_citation is
   * notified, and both citation reads listen to that table.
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
    val result = driver.execute(348471008, """
        |INSERT INTO chat_message_citation(message_id, ordinal, source_label, brain_id,
        |    brain_display_name_snapshot, document_id, document_version_id, display_name_snapshot,
        |    source_range_type, source_range_data)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, message_id)
          bindLong(1, ordinal)
          bindString(2, source_label)
          bindString(3, brain_id)
          bindString(4, brain_display_name_snapshot)
          bindString(5, document_id)
          bindString(6, document_version_id)
          bindString(7, display_name_snapshot)
          bindString(8, source_range_type)
          bindString(9, source_range_data)
        }
    notifyQueries(348471008) { emit ->
      emit("chat_message_citation")
    }
    return result
  }

  /**
   * Keeps workspace_id for re-execution. Because it listens on chat_thread, any write that emits
   * chat_thread (insert, rename, touch or delete) makes an active query re-run.
   */
  private inner class SelectThreadsForWorkspaceQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_thread", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1155715929, """
    |SELECT id, workspace_id, title, created_at, updated_at
    |FROM chat_thread
    |WHERE workspace_id = ?
    |ORDER BY updated_at DESC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, workspace_id)
    }

    override fun toString(): String = "Chat.sq:selectThreadsForWorkspace"
  }

  private inner class SelectThreadByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_thread", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2036359880, """
    |SELECT id, workspace_id, title, created_at, updated_at
    |FROM chat_thread
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Chat.sq:selectThreadById"
  }

  /**
   * Keeps the id collection as given. Its size sets both the number of placeholders and the
   * argument count passed to the driver.
   */
  private inner class SelectScopeBrainWorkspacesQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("brain", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("brain", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder for each id. For example, three ids give "(?, ?,
      // ?)", bound at indexes 0, 1 and 2 in iteration order below.
      val idIndexes = createArguments(count = id.size)
      // The identifier passed is null rather than a fixed number because the SQL text changes with
      // id.size, so a single cached statement would not fit every call.
      return driver.executeQuery(null, """
      |SELECT id, workspace_id
      |FROM brain
      |WHERE id IN $idIndexes
      """.trimMargin(), mapper, id.size) {
        id.forEachIndexed { index, id_ ->
          bindString(index, id_)
        }
      }
    }

    override fun toString(): String = "Chat.sq:selectScopeBrainWorkspaces"
  }

  /**
   * Keeps thread_id and listens on chat_thread_brain, so both insertThreadBrain and
   * deleteThreadBrains re-trigger it.
   */
  private inner class SelectThreadBrainsQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_thread_brain", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_thread_brain", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1557500963, """
    |SELECT thread_id, brain_id, position
    |FROM chat_thread_brain
    |WHERE thread_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectThreadBrains"
  }

  /**
   * Listens on chat_turn, so status changes from updateTurnStatus or failRunningTurns re-run an
   * active lookup.
   */
  private inner class SelectTurnByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_turn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_turn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1554021675, """
    |SELECT id, thread_id, status, created_at, completed_at
    |FROM chat_turn
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Chat.sq:selectTurnById"
  }

  /**
   * Keeps thread_id; as with the other turn reads, any chat_turn notification re-runs it,
   * including writes to other threads' turns.
   */
  private inner class SelectTurnsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_turn", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_turn", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-806282375, """
    |SELECT id, thread_id, status, created_at, completed_at
    |FROM chat_turn
    |WHERE thread_id = ?
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectTurnsForThread"
  }

  /**
   * Listens only on chat_turn_brain_scope, which only insertTurnScope notifies among the writes
   * here.
   */
  private inner class SelectTurnScopeQuery<out T : Any>(
    public val turn_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_turn_brain_scope", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_turn_brain_scope", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(945113115, """
    |SELECT turn_id, brain_id, brain_display_name_snapshot, position
    |FROM chat_turn_brain_scope
    |WHERE turn_id = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, turn_id)
    }

    override fun toString(): String = "Chat.sq:selectTurnScope"
  }

  /**
   * Listens on chat_message; deleteThread also emits chat_message, so removing a thread re-runs
   * this query as well.
   */
  private inner class SelectMessagesForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-617213813, """
    |SELECT id, thread_id, turn_id, role, content, created_at
    |FROM chat_message
    |WHERE thread_id = ?
    |ORDER BY created_at ASC, role DESC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectMessagesForThread"
  }

  /**
   * Keeps both the thread id and the limit; the limit is bound as the second argument, after
   * thread_id.
   */
  private inner class SelectRecentMessagesQuery<out T : Any>(
    public val thread_id: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(223311619, """
    |SELECT id, thread_id, turn_id, role, content, created_at
    |FROM chat_message
    |WHERE thread_id = ?
    |ORDER BY created_at DESC, role ASC, id DESC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, thread_id)
      bindLong(1, limit)
    }

    override fun toString(): String = "Chat.sq:selectRecentMessages"
  }

  /**
   * Keeps turn_id and role, bound in that order to match the WHERE clause.
   */
  private inner class SelectMessageForTurnQuery<out T : Any>(
    public val turn_id: String,
    public val role: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1565123301, """
    |SELECT id, thread_id, turn_id, role, content, created_at
    |FROM chat_message
    |WHERE turn_id = ? AND role = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, turn_id)
      bindString(1, role)
    }

    override fun toString(): String = "Chat.sq:selectMessageForTurn"
  }

  /**
   * Keeps the id and re-runs on any chat_message notification, not only on changes to that one
   * message.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1480644675, """
    |SELECT id, thread_id, turn_id, role, content, created_at
    |FROM chat_message
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Chat.sq:selectMessageById"
  }

  /**
   * Listens only on chat_message_citation, so deleting the owning message through other writes
   * does not re-run it unless they also emit this table.
   */
  private inner class SelectCitationsForMessageQuery<out T : Any>(
    public val message_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message_citation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message_citation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-805106226, """
    |SELECT message_id, ordinal, source_label, brain_id, brain_display_name_snapshot,
    |    document_id, document_version_id, display_name_snapshot, source_range_type, source_range_data
    |FROM chat_message_citation
    |WHERE message_id = ?
    |ORDER BY ordinal ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, message_id)
    }

    override fun toString(): String = "Chat.sq:selectCitationsForMessage"
  }

  /**
   * Listens on both chat_message_citation and chat_message because the join reads both. Changes to
   * either table, such as a new message or a thread deletion, re-run it.
   */
  private inner class SelectCitationsForThreadQuery<out T : Any>(
    public val thread_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_message_citation", "chat_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_message_citation", "chat_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1069765789, """
    |SELECT c.message_id, c.ordinal, c.source_label, c.brain_id, c.brain_display_name_snapshot,
    |    c.document_id, c.document_version_id, c.display_name_snapshot, c.source_range_type,
    |    c.source_range_data
    |FROM chat_message_citation c
    |JOIN chat_message m ON m.id = c.message_id
    |WHERE m.thread_id = ?
    |ORDER BY m.created_at ASC, m.role DESC, m.id ASC, c.ordinal ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, thread_id)
    }

    override fun toString(): String = "Chat.sq:selectCitationsForThread"
  }
}
