/*
 * Keeps source records that tie a document in a brain to the original URI and display name it was
 * added from. Reads list a document's sources in the order they were added, or find a brain's
 * sources by URI; writes insert or delete one row by id. Each select listens on source and each
 * write emits source, so live lists refresh after every change. The adapter converts added_at
 * between a stored integer and Instant when writing and when reading.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

public class SourceQueries(
  driver: SqlDriver,
  private val sourceAdapter: Source.Adapter,
) : TransacterImpl(driver) {
  /**
   * Oldest first; the id tie-break keeps the order stable when added_at values are equal, so the
   * last row is the most recently added source.
   */
  public fun <T : Any> selectSourcesForDocument(document_id: String, mapper: (
    id: String,
    brain_id: String,
    document_id: String,
    source_type: String,
    original_uri: String,
    display_name: String,
    added_at: Instant,
  ) -> T): Query<T> = SelectSourcesForDocumentQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      sourceAdapter.added_atAdapter.decode(cursor.getLong(6)!!)
    )
  }

  /**
   * Every column is read with !!, so a NULL stored in any of them fails while rows are mapped.
   */
  public fun selectSourcesForDocument(document_id: String): Query<Source> =
      selectSourcesForDocument(document_id, ::Source)

  /**
   * Matches both brain_id and original_uri by equality, so the same URI added under another brain
   * is not found. The rows come back in no set order.
   */
  public fun <T : Any> selectSourceByUri(
    brain_id: String,
    original_uri: String,
    mapper: (
      id: String,
      brain_id: String,
      document_id: String,
      source_type: String,
      original_uri: String,
      display_name: String,
      added_at: Instant,
    ) -> T,
  ): Query<T> = SelectSourceByUriQuery(brain_id, original_uri) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      sourceAdapter.added_atAdapter.decode(cursor.getLong(6)!!)
    )
  }

  public fun selectSourceByUri(brain_id: String, original_uri: String): Query<Source> =
      selectSourceByUri(brain_id, original_uri, ::Source)

  /**
   * The added_at given here fixes the row's place in selectSourcesForDocument. Two sources with
   * equal added_at come back in id order.
   */
  public fun insertSource(
    id: String,
    brain_id: String,
    document_id: String,
    source_type: String,
    original_uri: String,
    display_name: String,
    added_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1_261_093_520, """
        |INSERT INTO source(id, brain_id, document_id, source_type, original_uri, display_name, added_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, brain_id)
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, source_type)
          bindString(parameterIndex++, original_uri)
          bindString(parameterIndex++, display_name)
          // Encoded with the same adapter that decodes added_at in both selects.
          bindLong(parameterIndex++, sourceAdapter.added_atAdapter.encode(added_at))
        }
    notifyQueries(-1_261_093_520) { emit ->
      emit("source")
    }
    return result
  }

  /**
   * Deletes only the source row. This statement does not touch the document it points to.
   */
  public fun deleteSource(id: String): QueryResult<Long> {
    val result = driver.execute(706_519_342, """DELETE FROM source WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(706_519_342) { emit ->
      emit("source")
    }
    return result
  }

  private inner class SelectSourcesForDocumentQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_093_517_706, """
    |SELECT id, brain_id, document_id, source_type, original_uri, display_name, added_at
    |FROM source
    |WHERE document_id = ?
    |ORDER BY added_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, document_id)
    }

    override fun toString(): String = "Source.sq:selectSourcesForDocument"
  }

  /**
   * Both values are held for the life of the query and bound at indexes 0 and 1, brain first.
   */
  private inner class SelectSourceByUriQuery<out T : Any>(
    public val brain_id: String,
    public val original_uri: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("source", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("source", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(381_640_277, """
    |SELECT id, brain_id, document_id, source_type, original_uri, display_name, added_at
    |FROM source
    |WHERE brain_id = ? AND original_uri = ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
      bindString(parameterIndex++, original_uri)
    }

    override fun toString(): String = "Source.sq:selectSourceByUri"
  }
}
