/*
 * Reads and writes rows of the document, document_version and document_text tables through a
 * SQLDelight SqlDriver. Each read has two forms: a generic one that hands decoded columns to a
 * caller-supplied mapper, and an overload that builds a row class. Both forms return a Query
 * backed by a private inner class, which runs the SELECT and subscribes listeners to the tables it
 * reads. Each write runs its statement directly and then calls notifyQueries with the tables it
 * touched, so live queries subscribed to those tables re-execute. Timestamps are stored as Long
 * and converted to and from Instant by the adapters given to the constructor.
 */
package com.dordatro.desktop.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * Holds the driver, through TransacterImpl, plus two column adapters. documentAdapter converts
 * document.created_at and document.updated_at between Instant and Long. document_versionAdapter is
 * used here only for document_version.created_at. Being a TransacterImpl, the class lets callers
 * wrap several of these writes in one transaction.
 */
@StabilityInferred(parameters = 0)
public class DocumentQueries(
  driver: SqlDriver,
  private val documentAdapter: Document.Adapter,
  private val document_versionAdapter: Document_version.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position, 0 to 9, in the same order as the SELECT in
   * SelectDocumentsForBrainQuery. Columns read with !! must be non-null; a NULL in one of them
   * throws NullPointerException when the row is mapped. Positions 4, 5 and 7 pass through as
   * nullable. Positions 8 and 9 are Long values decoded to Instant by the document adapter.
   */
  public fun <T : Any> selectDocumentsForBrain(brain_id: String, mapper: (
    id: String,
    brain_id: String,
    display_name: String,
    media_type: String,
    original_extension: String?,
    latest_version_id: String?,
    status: String,
    failure_code: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectDocumentsForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      documentAdapter.created_atAdapter.decode(cursor.getLong(8)!!),
      documentAdapter.updated_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * The lambda parameter is named brain_id_ so it does not shadow the function's brain_id. Because
   * the WHERE clause filters on that id, the two hold the same value for every row.
   */
  public fun selectDocumentsForBrain(brain_id: String): Query<Document> = selectDocumentsForBrain(brain_id) { id, brain_id_, display_name, media_type, original_extension, latest_version_id, status, failure_code, created_at, updated_at ->
    Document(
      id,
      brain_id_,
      display_name,
      media_type,
      original_extension,
      latest_version_id,
      status,
      failure_code,
      created_at,
      updated_at
    )
  }

  /**
   * Maps the same ten document columns plus latest_size_bytes at position 10, which is read
   * without !!. It is null whenever the LEFT JOIN finds no version row. For example, a document
   * whose latest_version_id is still NULL yields null here rather than being dropped from the
   * result.
   */
  public fun <T : Any> selectDocumentEntriesForBrain(brain_id: String, mapper: (
    id: String,
    brain_id: String,
    display_name: String,
    media_type: String,
    original_extension: String?,
    latest_version_id: String?,
    status: String,
    failure_code: String?,
    created_at: Instant,
    updated_at: Instant,
    latest_size_bytes: Long?,
  ) -> T): Query<T> = SelectDocumentEntriesForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      documentAdapter.created_atAdapter.decode(cursor.getLong(8)!!),
      documentAdapter.updated_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)
    )
  }

  /**
   * Builds the SelectDocumentEntriesForBrain row class, which carries the size of the document's
   * current version alongside the document fields.
   */
  public fun selectDocumentEntriesForBrain(brain_id: String): Query<SelectDocumentEntriesForBrain>
      = selectDocumentEntriesForBrain(brain_id) { id, brain_id_, display_name, media_type, original_extension, latest_version_id, status, failure_code, created_at, updated_at, latest_size_bytes ->
    SelectDocumentEntriesForBrain(
      id,
      brain_id_,
      display_name,
      media_type,
      original_extension,
      latest_version_id,
      status,
      failure_code,
      created_at,
      updated_at,
      latest_size_bytes
    )
  }

  /**
   * Filters on document.id. An id with no matching row yields an empty result, not an error; how
   * many rows a known id can match depends on the table's key.
   */
  public fun <T : Any> selectDocumentById(id: String, mapper: (
    id: String,
    brain_id: String,
    display_name: String,
    media_type: String,
    original_extension: String?,
    latest_version_id: String?,
    status: String,
    failure_code: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectDocumentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      documentAdapter.created_atAdapter.decode(cursor.getLong(8)!!),
      documentAdapter.updated_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * Here the id parameter is renamed id_ in the lambda, which keeps the outer id visible and
   * unshadowed.
   */
  public fun selectDocumentById(id: String): Query<Document> = selectDocumentById(id) { id_, brain_id, display_name, media_type, original_extension, latest_version_id, status, failure_code, created_at, updated_at ->
    Document(
      id_,
      brain_id,
      display_name,
      media_type,
      original_extension,
      latest_version_id,
      status,
      failure_code,
      created_at,
      updated_at
    )
  }

  /**
   * Matches only against the hash of the version that document.latest_version_id points at, so
   * digests of older versions are never found. Documents whose status is anything other than
   * 'READY' are skipped, as is any document in a different brain. The mapper receives only
   * document columns; the hash itself is not returned.
   */
  public fun <T : Any> findReadyDocumentByHash(
    brain_id: String,
    content_sha256: String,
    mapper: (
      id: String,
      brain_id: String,
      display_name: String,
      media_type: String,
      original_extension: String?,
      latest_version_id: String?,
      status: String,
      failure_code: String?,
      created_at: Instant,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = FindReadyDocumentByHashQuery(brain_id, content_sha256) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      documentAdapter.created_atAdapter.decode(cursor.getLong(8)!!),
      documentAdapter.updated_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * Because of the SQL's LIMIT 1, the resulting Query holds at most one Document. There is no
   * ORDER BY, so when several documents match, the SQL does not fix which one is returned.
   */
  public fun findReadyDocumentByHash(brain_id: String, content_sha256: String): Query<Document> =
      findReadyDocumentByHash(brain_id, content_sha256) { id, brain_id_, display_name, media_type, original_extension, latest_version_id, status, failure_code, created_at, updated_at ->
    Document(
      id,
      brain_id_,
      display_name,
      media_type,
      original_extension,
      latest_version_id,
      status,
      failure_code,
      created_at,
      updated_at
    )
  }

  /**
   * Searches across all brains, and the rows come back in no defined order. The status is compared
   * as an exact string; the writes in this class set 'READY', 'FAILED' and 'IMPORTING'.
   */
  public fun <T : Any> selectDocumentsWithStatus(status: String, mapper: (
    id: String,
    brain_id: String,
    display_name: String,
    media_type: String,
    original_extension: String?,
    latest_version_id: String?,
    status: String,
    failure_code: String?,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = SelectDocumentsWithStatusQuery(status) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      documentAdapter.created_atAdapter.decode(cursor.getLong(8)!!),
      documentAdapter.updated_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * Renames the lambda's status to status_ so the function's filter argument stays unshadowed.
   */
  public fun selectDocumentsWithStatus(status: String): Query<Document> =
      selectDocumentsWithStatus(status) { id, brain_id, display_name, media_type, original_extension, latest_version_id, status_, failure_code, created_at, updated_at ->
    Document(
      id,
      brain_id,
      display_name,
      media_type,
      original_extension,
      latest_version_id,
      status_,
      failure_code,
      created_at,
      updated_at
    )
  }

  /**
   * Reads version columns by position. Positions 3 and 6 are non-null Longs. Positions 7 and 8,
   * the blob ids, are nullable: insertDocumentVersion leaves them out of its column list, and only
   * setVersionBlobIds writes them. created_at is decoded with document_versionAdapter, not with
   * the document adapter.
   */
  public fun <T : Any> selectVersionById(id: String, mapper: (
    id: String,
    document_id: String,
    content_sha256: String,
    file_size_bytes: Long,
    imported_relative_path: String,
    extractor_id: String,
    extractor_version: Long,
    source_blob_id: String?,
    canonical_text_blob_id: String?,
    created_at: Instant,
  ) -> T): Query<T> = SelectVersionByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * Builds the Document_version row class from the same ten positional columns.
   */
  public fun selectVersionById(id: String): Query<Document_version> = selectVersionById(id) {
      id_, document_id, content_sha256, file_size_bytes, imported_relative_path, extractor_id,
      extractor_version, source_blob_id, canonical_text_blob_id, created_at ->
    Document_version(
      id_,
      document_id,
      content_sha256,
      file_size_bytes,
      imported_relative_path,
      extractor_id,
      extractor_version,
      source_blob_id,
      canonical_text_blob_id,
      created_at
    )
  }

  /**
   * Returns every version of one document, newest first. Ties on created_at are broken by id
   * ascending; for example, two versions stamped with the same instant come back in id order, so
   * the result order is repeatable.
   */
  public fun <T : Any> selectVersionsForDocument(document_id: String, mapper: (
    id: String,
    document_id: String,
    content_sha256: String,
    file_size_bytes: Long,
    imported_relative_path: String,
    extractor_id: String,
    extractor_version: Long,
    source_blob_id: String?,
    canonical_text_blob_id: String?,
    created_at: Instant,
  ) -> T): Query<T> = SelectVersionsForDocumentQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(9)!!)
    )
  }

  /**
   * Builds Document_version rows, with document_id_ standing for the filter value.
   */
  public fun selectVersionsForDocument(document_id: String): Query<Document_version> =
      selectVersionsForDocument(document_id) { id, document_id_, content_sha256, file_size_bytes,
      imported_relative_path, extractor_id, extractor_version, source_blob_id, canonical_text_blob_id,
      created_at ->
    Document_version(
      id,
      document_id_,
      content_sha256,
      file_size_bytes,
      imported_relative_path,
      extractor_id,
      extractor_version,
      source_blob_id,
      canonical_text_blob_id,
      created_at
    )
  }

  /**
   * Maps the stored text for one version. canonical_blocks may be null, while canonical_text and
   * character_count must be present or the !! throws.
   */
  public fun <T : Any> selectTextForVersion(document_version_id: String, mapper: (
    document_version_id: String,
    canonical_text: String,
    canonical_blocks: String?,
    character_count: Long,
  ) -> T): Query<T> = SelectTextForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!
    )
  }

  /**
   * Builds the Document_text row class from the four columns of the matching row.
   */
  public fun selectTextForVersion(document_version_id: String): Query<Document_text> =
      selectTextForVersion(document_version_id) { document_version_id_, canonical_text,
      canonical_blocks, character_count ->
    Document_text(
      document_version_id_,
      canonical_text,
      canonical_blocks,
      character_count
    )
  }

  /**
   * Writes one document row with all ten columns supplied by the caller. Nullable arguments are
   * stored as SQL NULL. The returned QueryResult wraps the Long the driver reports for the
   * statement.
   */
  public fun insertDocument(
    id: String,
    brain_id: String,
    display_name: String,
    media_type: String,
    original_extension: String?,
    latest_version_id: String?,
    status: String,
    failure_code: String?,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // trimMargin removes the leading whitespace and the | marker from each line, so the driver
    // receives plain SQL. The final argument, 10, is the parameter count and must equal the number
    // of ? placeholders.
    val result = driver.execute(-1773757673, """
        |INSERT INTO document(
        |    id, brain_id, display_name, media_type, original_extension,
        |    latest_version_id, status, failure_code, created_at, updated_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Binder indexes start at 0 and follow the order of the placeholders, which follow the
          // column list above. Reordering either side without the other stores values in the wrong
          // columns.
          bindString(0, id)
          bindString(1, brain_id)
          bindString(2, display_name)
          bindString(3, media_type)
          // bindString accepts null here, so original_extension, latest_version_id and
          // failure_code are stored as NULL when absent.
          bindString(4, original_extension)
          bindString(5, latest_version_id)
          bindString(6, status)
          bindString(7, failure_code)
          // Encoding goes through the same adapters the readers use to decode, so a stored Long
          // converts back to the same Instant.
          bindLong(8, documentAdapter.created_atAdapter.encode(created_at))
          bindLong(9, documentAdapter.updated_atAdapter.encode(updated_at))
        }
    // Emits only "document". Every query in this class that lists document among its tables
    // re-runs, including the entries and hash queries, which listen on both document and
    // document_version.
    notifyQueries(-1773757673) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Sets the status to 'READY', clears failure_code and points latest_version_id at the given
   * version in a single statement. From then on, findReadyDocumentByHash can match the document
   * through that version's content_sha256. An id with no row updates nothing, yet listeners are
   * still notified.
   */
  public fun updateDocumentReady(
    latest_version_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1966180540, """
        |UPDATE document
        |SET status = 'READY', failure_code = NULL, latest_version_id = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, latest_version_id)
          bindLong(1, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(1966180540) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Marks the document 'FAILED' and stores failure_code, which may be null. latest_version_id is
   * not touched, so a version set by an earlier successful import stays linked, and its size still
   * appears in the entries query.
   */
  public fun updateDocumentFailed(
    failure_code: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(475056196, """UPDATE document SET status = 'FAILED', failure_code = ?, updated_at = ? WHERE id = ?""",
        3) {
      bindString(0, failure_code)
      bindLong(1, documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(2, id)
    }
    notifyQueries(475056196) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Moves the document to 'IMPORTING' and clears any earlier failure_code. latest_version_id is
   * left as is, so while this status holds, findReadyDocumentByHash skips the document because it
   * is no longer 'READY'.
   */
  public fun updateDocumentImporting(updated_at: Instant, id: String): QueryResult<Long> {
    val result = driver.execute(809418934, """UPDATE document SET status = 'IMPORTING', failure_code = NULL, updated_at = ? WHERE id = ?""",
        2) {
      bindLong(0, documentAdapter.updated_atAdapter.encode(updated_at))
      bindString(1, id)
    }
    notifyQueries(809418934) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * The SQL removes only the matching document row. Listeners on document, document_chunk and
   * document_version are all told to re-run; document_text is not in that set, so text queries are
   * not re-run by this call.
   */
  public fun deleteDocument(id: String): QueryResult<Long> {
    val result = driver.execute(-854897655, """DELETE FROM document WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-854897655) { emit ->
      emit("document")
      emit("document_chunk")
      emit("document_version")
    }
    return result
  }

  /**
   * Inserts a version without source_blob_id or canonical_text_blob_id; setVersionBlobIds fills
   * those later. This does not change document.latest_version_id. The document keeps pointing at
   * its previous version until updateDocumentReady is called with the new id.
   */
  public fun insertDocumentVersion(
    id: String,
    document_id: String,
    content_sha256: String,
    file_size_bytes: Long,
    imported_relative_path: String,
    extractor_id: String,
    extractor_version: Long,
    created_at: Instant,
  ): QueryResult<Long> {
    // Parameter count 8 matches the eight placeholders and the eight columns named in the INSERT.
    val result = driver.execute(311280065, """
        |INSERT INTO document_version(
        |    id, document_id, content_sha256, file_size_bytes,
        |    imported_relative_path, extractor_id, extractor_version, created_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, document_id)
          bindString(2, content_sha256)
          bindLong(3, file_size_bytes)
          bindString(4, imported_relative_path)
          bindString(5, extractor_id)
          bindLong(6, extractor_version)
          bindLong(7, document_versionAdapter.created_atAdapter.encode(created_at))
        }
    // Emits only "document_version". Queries that listen on it include the version queries, the
    // entries query and the hash query.
    notifyQueries(311280065) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Overwrites both blob-id columns together. Passing null for either one stores NULL, clearing
   * any value written before.
   */
  public fun setVersionBlobIds(
    source_blob_id: String?,
    canonical_text_blob_id: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-831784990, """
        |UPDATE document_version
        |SET source_blob_id = ?, canonical_text_blob_id = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, source_blob_id)
          bindString(1, canonical_text_blob_id)
          bindString(2, id)
        }
    notifyQueries(-831784990) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Stores the text for one version. character_count is written as given and is not computed from
   * canonical_text here, so the caller must keep the two consistent.
   */
  public fun insertDocumentText(
    document_version_id: String,
    canonical_text: String,
    canonical_blocks: String?,
    character_count: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1930628892, """
        |INSERT INTO document_text(document_version_id, canonical_text, canonical_blocks, character_count)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, document_version_id)
          bindString(1, canonical_text)
          bindString(2, canonical_blocks)
          bindLong(3, character_count)
        }
    // Only listeners on document_text are notified, which covers SelectTextForVersionQuery.
    notifyQueries(-1930628892) { emit ->
      emit("document_text")
    }
    return result
  }

  /**
   * Inner class, so it uses the outer class's driver. Through Query, it runs the mapper supplied
   * by the public method on each row of the cursor.
   */
  private inner class SelectDocumentsForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes only to document. A change to document_version alone does not re-run this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * Newest update first; id breaks ties so rows with the same updated_at keep a stable order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(19304486, """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE brain_id = ? ORDER BY updated_at DESC, id""",
        mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "Document.sq:selectDocumentsForBrain"
  }

  /**
   * Listens on both tables because latest_size_bytes comes from document_version. An edit to a
   * version row changes this query's result even when no document row changes.
   */
  private inner class SelectDocumentEntriesForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * A LEFT JOIN keeps documents that have no matching version, returning NULL for
     * latest_size_bytes in their rows; an inner join would drop those documents.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1319495005, """
    |SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at, document_version.file_size_bytes AS latest_size_bytes
    |FROM document
    |LEFT JOIN document_version ON document_version.id = document.latest_version_id
    |WHERE document.brain_id = ?
    |ORDER BY document.updated_at DESC, document.id
    """.trimMargin(), mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "Document.sq:selectDocumentEntriesForBrain"
  }

  /**
   * Reads only document, so it subscribes only to document changes.
   */
  private inner class SelectDocumentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-39637684, """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Document.sq:selectDocumentById"
  }

  /**
   * Stores both filter values so execute can bind them each time the query runs, including re-runs
   * triggered by listeners.
   */
  private inner class FindReadyDocumentByHashQuery<out T : Any>(
    public val brain_id: String,
    public val content_sha256: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to both tables, since a new latest version or a changed hash can alter the match.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * The inner JOIN drops documents whose latest_version_id is NULL or matches no version row, so
     * these never match any hash. brain_id binds to index 0 and content_sha256 to index 1, in
     * placeholder order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1437216839, """
    |SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document
    |JOIN document_version ON document_version.id = document.latest_version_id
    |WHERE document.brain_id = ? AND document.status = 'READY' AND document_version.content_sha256 = ?
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, brain_id)
      bindString(1, content_sha256)
    }

    override fun toString(): String = "Document.sq:findReadyDocumentByHash"
  }

  /**
   * Carries the status filter; rows from every brain are considered.
   */
  private inner class SelectDocumentsWithStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * Has no ORDER BY, so callers must not rely on the order of the rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2028326255, """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE status = ?""",
        mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "Document.sq:selectDocumentsWithStatus"
  }

  /**
   * Subscribes only to document_version, which is enough because both reads and writes of these
   * columns stay in that table.
   */
  private inner class SelectVersionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1759020245, """
    |SELECT id, document_id, content_sha256, file_size_bytes, imported_relative_path,
    |       extractor_id, extractor_version, source_blob_id, canonical_text_blob_id, created_at
    |FROM document_version
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Document.sq:selectVersionById"
  }

  /**
   * Re-runs on any change to document_version, not just changes to rows of this document_id.
   */
  private inner class SelectVersionsForDocumentQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", listener = listener)
    }

    /**
     * Same column order as SelectVersionByIdQuery, so both public methods can map rows with
     * identical positional reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1370997558, """SELECT document_version.id, document_version.document_id, document_version.content_sha256, document_version.file_size_bytes, document_version.imported_relative_path, document_version.extractor_id, document_version.extractor_version, document_version.source_blob_id, document_version.canonical_text_blob_id, document_version.created_at FROM document_version WHERE document_id = ? ORDER BY created_at DESC, id""",
        mapper, 1) {
      bindString(0, document_id)
    }

    override fun toString(): String = "Document.sq:selectVersionsForDocument"
  }

  /**
   * Subscribes to document_text only. deleteDocument does not emit that table, so this query is
   * not re-run when a document is deleted.
   */
  private inner class SelectTextForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_text", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_text", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(912871131, """SELECT document_text.document_version_id, document_text.canonical_text, document_text.canonical_blocks, document_text.character_count FROM document_text WHERE document_version_id = ?""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "Document.sq:selectTextForVersion"
  }
}
