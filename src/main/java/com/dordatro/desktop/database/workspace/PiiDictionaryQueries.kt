/*
 * Stores a per-brain dictionary of PII terms, each with a category, read back by brain or by id.
 * Both selects are Query subclasses listening on pii_dictionary_entry. upsertEntry and deleteEntry
 * emit that table after writing, so any live list of a brain's entries, or any single live entry,
 * re-runs after each change. The adapter converts created_at between a stored integer and Instant
 * on both the write path and the read paths.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

public class PiiDictionaryQueries(
  driver: SqlDriver,
  private val pii_dictionary_entryAdapter: Pii_dictionary_entry.Adapter,
) : TransacterImpl(driver) {
  /**
   * Oldest entry first, with the id as tie-break.
   */
  public fun <T : Any> selectEntriesForBrain(brain_id: String, mapper: (
    id: String,
    brain_id: String,
    term: String,
    category: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectEntriesForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      pii_dictionary_entryAdapter.created_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  public fun selectEntriesForBrain(brain_id: String): Query<Pii_dictionary_entry> =
      selectEntriesForBrain(brain_id, ::Pii_dictionary_entry)

  public fun <T : Any> selectEntryById(id: String, mapper: (
    id: String,
    brain_id: String,
    term: String,
    category: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectEntryByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      pii_dictionary_entryAdapter.created_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  /**
   * Yields no row when the id is absent. After an upsert that hit the term conflict, the id passed
   * to upsertEntry is absent, because the stored row kept its own id.
   */
  public fun selectEntryById(id: String): Query<Pii_dictionary_entry> = selectEntryById(id,
      ::Pii_dictionary_entry)

  /**
   * A stored row with the same id takes the new term and category. A stored row with the same
   * term in the brain (pii_dictionary_entry_brain_term_idx) keeps its id and created_at and takes
   * the new category.
   */
  public fun upsertEntry(
    id: String,
    brainId: String,
    term: String,
    category: String,
    createdAt: Instant,
  ): QueryResult<Long> {
    // Example: brain b holds entry e1 for term T in category c1. upsertEntry(e2, b, T, c2, t) hits
    // the (brain_id, term) conflict, so e1 now has category c2, while e2 and t are discarded. On
    // an id conflict, brain_id and created_at stay as stored; only term and category change.
    val result = driver.execute(1_268_905_733, """
        |INSERT INTO pii_dictionary_entry(id, brain_id, term, category, created_at)
        |VALUES (?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET term = excluded.term, category = excluded.category
        |ON CONFLICT(brain_id, term) DO UPDATE SET category = excluded.category
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, brainId)
          bindString(parameterIndex++, term)
          bindString(parameterIndex++, category)
          bindLong(parameterIndex++, pii_dictionary_entryAdapter.created_atAdapter.encode(createdAt))
        }
    // Every write here notifies both selects, whichever brain the row belongs to.
    notifyQueries(1_268_905_733) { emit ->
      emit("pii_dictionary_entry")
    }
    return result
  }

  /**
   * Spans already found from this entry stay in pii_span.
   * PiiSpanQueries.deleteDictionarySpansForBrain removes those for a whole brain.
   */
  public fun deleteEntry(id: String): QueryResult<Long> {
    val result = driver.execute(-1_712_330_684, """DELETE FROM pii_dictionary_entry WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_712_330_684) { emit ->
      emit("pii_dictionary_entry")
    }
    return result
  }

  /**
   * brain_id is fixed for the life of the query, so each notification re-runs the same SQL for the
   * same brain.
   */
  private inner class SelectEntriesForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pii_dictionary_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pii_dictionary_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-497_114_860, """
    |SELECT id, brain_id, term, category, created_at
    |FROM pii_dictionary_entry
    |WHERE brain_id = ?
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "PiiDictionary.sq:selectEntriesForBrain"
  }

  private inner class SelectEntryByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pii_dictionary_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pii_dictionary_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_031_447_918, """
    |SELECT id, brain_id, term, category, created_at
    |FROM pii_dictionary_entry
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PiiDictionary.sq:selectEntryById"
  }
}
