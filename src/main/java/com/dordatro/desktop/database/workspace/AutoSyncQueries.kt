/*
 * Reads and writes the SQLite tables that tie a brain's documents to watched folders:
 * auto_sync_folder holds folder roots and scan results, auto_sync_document holds per-document pin
 * choices and folder links, and auto_sync_ignored holds paths remembered after a delete. Each read
 * returns a Query whose mapper turns cursor columns into a row type, converting stored Long
 * timestamps to Instant through the injected adapters. Each write runs one statement through the
 * driver and then calls notifyQueries with the tables it touched, so any live Query listening on
 * those tables runs again. Some statements compare a nullable folder_id or relative_path and
 * choose IS or = per call, so their SQL text changes with the argument and the driver gets null as
 * their statement identifier.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.time.Instant

/**
 * The four adapters convert Instant columns to and from Long in both directions, and driver is the
 * one connection that every statement and listener goes through. Inheriting TransacterImpl gives
 * callers transaction { }, which keeps a sequence such as rememberDeleteForDocument then
 * deleteTracked atomic.
 */
public class AutoSyncQueries(
  driver: SqlDriver,
  private val auto_sync_folderAdapter: Auto_sync_folder.Adapter,
  private val auto_sync_documentAdapter: Auto_sync_document.Adapter,
  private val auto_sync_ignoredAdapter: Auto_sync_ignored.Adapter,
  private val document_versionAdapter: Document_version.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns the brain's folders ordered by created_at with id as the tie-break, so two folders
   * created at the same instant still come back in a stable order. Columns 0 to 6 are read in
   * SELECT order. Every column except last_scan_at is read with !!, so a NULL in any other column
   * throws while mapping; last_scan_at is decoded only when it is present.
   */
  public fun <T : Any> selectFoldersForBrain(brain_id: String, mapper: (
    id: String,
    brain_id: String,
    root_path: String,
    enabled: Boolean,
    created_at: Instant,
    last_scan_at: Instant?,
    last_status: String,
  ) -> T): Query<T> = SelectFoldersForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      auto_sync_folderAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { auto_sync_folderAdapter.last_scan_atAdapter.decode(it) },
      cursor.getString(6)!!
    )
  }

  /**
   * Maps rows straight into Auto_sync_folder through its constructor, whose parameter order
   * matches the mapper's.
   */
  public fun selectFoldersForBrain(brain_id: String): Query<Auto_sync_folder> =
      selectFoldersForBrain(brain_id, ::Auto_sync_folder)

  /**
   * Looks a folder up by id; the result is empty when no row matches, and the column mapping is
   * the same as in selectFoldersForBrain.
   */
  public fun <T : Any> selectFolderById(id: String, mapper: (
    id: String,
    brain_id: String,
    root_path: String,
    enabled: Boolean,
    created_at: Instant,
    last_scan_at: Instant?,
    last_status: String,
  ) -> T): Query<T> = SelectFolderByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      auto_sync_folderAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { auto_sync_folderAdapter.last_scan_atAdapter.decode(it) },
      cursor.getString(6)!!
    )
  }

  public fun selectFolderById(id: String): Query<Auto_sync_folder> = selectFolderById(id,
      ::Auto_sync_folder)

  /**
   * Unlike the per-brain reads, this one has fixed SQL built inline with Query(...) and listens
   * only on auto_sync_folder. Rows come grouped by brain_id, then by created_at and id, so a
   * caller can walk all brains in one pass.
   */
  public fun <T : Any> selectAllFolders(mapper: (
    id: String,
    brain_id: String,
    root_path: String,
    enabled: Boolean,
    created_at: Instant,
    last_scan_at: Instant?,
    last_status: String,
  ) -> T): Query<T> = Query(1_986_888_171, arrayOf("auto_sync_folder"), driver, "AutoSync.sq",
      "selectAllFolders",
      """SELECT auto_sync_folder.id, auto_sync_folder.brain_id, auto_sync_folder.root_path, auto_sync_folder.enabled, auto_sync_folder.created_at, auto_sync_folder.last_scan_at, auto_sync_folder.last_status FROM auto_sync_folder ORDER BY brain_id, created_at, id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      auto_sync_folderAdapter.created_atAdapter.decode(cursor.getLong(4)!!),
      cursor.getLong(5)?.let { auto_sync_folderAdapter.last_scan_atAdapter.decode(it) },
      cursor.getString(6)!!
    )
  }

  public fun selectAllFolders(): Query<Auto_sync_folder> = selectAllFolders(::Auto_sync_folder)

  /**
   * Returns the tracking row for one document. Five columns are nullable here: enabled, folder_id,
   * relative_path, last_seen_modified_at and last_error_code. A row made by insertTrackedIfAbsent
   * binds only document_id and brain_id, so those five keep their schema defaults until
   * updateChoice, updateFolderLink or updateObserved sets them.
   */
  public fun <T : Any> selectTracked(document_id: String, mapper: (
    document_id: String,
    brain_id: String,
    enabled: Boolean?,
    folder_id: String?,
    relative_path: String?,
    last_seen_modified_at: Instant?,
    last_error_code: String?,
  ) -> T): Query<T> = SelectTrackedQuery(document_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)?.let { auto_sync_documentAdapter.last_seen_modified_atAdapter.decode(it) },
      cursor.getString(6)
    )
  }

  public fun selectTracked(document_id: String): Query<Auto_sync_document> = selectTracked(
      document_id, ::Auto_sync_document)

  /**
   * Lists the documents in the brain that carry an explicit choice. enabled has three states and
   * NULL means no choice was made, so the IS NOT NULL filter lets the mapper read enabled with !!.
   * Example: three rows with enabled true, false and NULL give two results, true and false.
   */
  public fun <T : Any> selectPinnedForBrain(brain_id: String, mapper: (
    document_id: String,
    enabled: Boolean,
  ) -> T): Query<T> = SelectPinnedForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBoolean(1)!!
    )
  }

  public fun selectPinnedForBrain(brain_id: String): Query<SelectPinnedForBrain> =
      selectPinnedForBrain(brain_id, ::SelectPinnedForBrain)

  /**
   * Returns each tracked document of the brain together with the enabled flag of the folder it is
   * linked to. folder_enabled comes from a LEFT JOIN, so it is null both for documents with no
   * folder_id and for a folder_id that matches no folder row.
   */
  public fun <T : Any> selectTrackedForBrain(brain_id: String, mapper: (
    document_id: String,
    enabled: Boolean?,
    folder_id: String?,
    folder_enabled: Boolean?,
  ) -> T): Query<T> = SelectTrackedForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBoolean(1),
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun selectTrackedForBrain(brain_id: String): Query<SelectTrackedForBrain> =
      selectTrackedForBrain(brain_id, ::SelectTrackedForBrain)

  /**
   * Lists the documents linked to one folder, ordered by relative_path, with each document's
   * status and its latest version's size and hash. Passing null selects tracked documents that
   * have no folder link at all, because the SQL then uses IS NULL. The inner JOIN drops tracked
   * rows with no document row; file_size_bytes and content_sha256 are null when the document has
   * no latest version.
   */
  public fun <T : Any> selectLinksForFolder(folder_id: String?, mapper: (
    document_id: String,
    relative_path: String?,
    pinned: Boolean?,
    last_seen_modified_at: Instant?,
    status: String,
    file_size_bytes: Long?,
    content_sha256: String?,
  ) -> T): Query<T> = SelectLinksForFolderQuery(folder_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getBoolean(2),
      cursor.getLong(3)?.let { auto_sync_documentAdapter.last_seen_modified_atAdapter.decode(it) },
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getString(6)
    )
  }

  public fun selectLinksForFolder(folder_id: String?): Query<SelectLinksForFolder> =
      selectLinksForFolder(folder_id, ::SelectLinksForFolder)

  /**
   * Same row shape as selectTracked, but for every document linked to the given folder, ordered by
   * relative_path; passing null selects the unlinked rows.
   */
  public fun <T : Any> selectTrackedForFolder(folder_id: String?, mapper: (
    document_id: String,
    brain_id: String,
    enabled: Boolean?,
    folder_id: String?,
    relative_path: String?,
    last_seen_modified_at: Instant?,
    last_error_code: String?,
  ) -> T): Query<T> = SelectTrackedForFolderQuery(folder_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)?.let { auto_sync_documentAdapter.last_seen_modified_atAdapter.decode(it) },
      cursor.getString(6)
    )
  }

  public fun selectTrackedForFolder(folder_id: String?): Query<Auto_sync_document> =
      selectTrackedForFolder(folder_id, ::Auto_sync_document)

  /**
   * Returns only the ids of the folder's linked documents whose document status is
   * MISSING_AT_SOURCE; each id is read from column 0 with !!.
   */
  public fun selectMissingDocumentIdsForFolder(folder_id: String?): Query<String> =
      SelectMissingDocumentIdsForFolderQuery(folder_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Gives a full view of each document in the brain whose status is READY or MISSING_AT_SOURCE:
   * its latest version fields, one chosen source as its origin, and, through LEFT JOINs, its
   * tracking row and its folder's enabled flag. The inner JOINs leave out any document with no
   * latest version or no source row, which is why file_size_bytes, content_sha256, origin_type and
   * origin_uri can be read with !!. The tracking columns, pinned through folder_enabled, are null
   * for a document that has no auto_sync_document row.
   */
  public fun <T : Any> selectCandidatesForBrain(brain_id: String, mapper: (
    document_id: String,
    status: String,
    latest_version_id: String?,
    file_size_bytes: Long,
    content_sha256: String,
    original_modified_at: Instant?,
    origin_type: String,
    origin_uri: String,
    pinned: Boolean?,
    folder_id: String?,
    relative_path: String?,
    last_seen_modified_at: Instant?,
    last_error_code: String?,
    folder_enabled: Boolean?,
  ) -> T): Query<T> = SelectCandidatesForBrainQuery(brain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)?.let { document_versionAdapter.original_modified_atAdapter.decode(it) },
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)?.let { auto_sync_documentAdapter.last_seen_modified_atAdapter.decode(it)
          },
      cursor.getString(12),
      cursor.getBoolean(13)
    )
  }

  public fun selectCandidatesForBrain(brain_id: String): Query<SelectCandidatesForBrain> =
      selectCandidatesForBrain(brain_id, ::SelectCandidatesForBrain)

  /**
   * Returns the remembered deletes for one folder ordered by relative_path. folder_id is non-null
   * here, so the SQL always compares with =, and deleted_at is decoded from its stored Long
   * through the ignored-table adapter.
   */
  public fun <T : Any> selectIgnoredForFolder(folder_id: String, mapper: (
    folder_id: String,
    relative_path: String,
    sha256: String,
    deleted_at: Instant,
  ) -> T): Query<T> = SelectIgnoredForFolderQuery(folder_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      auto_sync_ignoredAdapter.deleted_atAdapter.decode(cursor.getLong(3)!!)
    )
  }

  public fun selectIgnoredForFolder(folder_id: String): Query<Auto_sync_ignored> =
      selectIgnoredForFolder(folder_id, ::Auto_sync_ignored)

  /**
   * Adds a folder row with all seven columns bound explicitly; a null last_scan_at binds as SQL
   * NULL and skips the adapter.
   */
  public fun insertFolder(
    id: String,
    brain_id: String,
    root_path: String,
    enabled: Boolean,
    created_at: Instant,
    last_scan_at: Instant?,
    last_status: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_647_108_878,
        """
        |INSERT INTO auto_sync_folder(id, brain_id, root_path, enabled, created_at, last_scan_at, last_status)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // parameterIndex starts at 0 and goes up after each bind, so the bind calls must stay in
          // the same order as the column list; swapping two lines would put values in the wrong
          // columns.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, brain_id)
          bindString(parameterIndex++, root_path)
          bindBoolean(parameterIndex++, enabled)
          bindLong(parameterIndex++, auto_sync_folderAdapter.created_atAdapter.encode(created_at))
          bindLong(parameterIndex++, last_scan_at?.let { auto_sync_folderAdapter.last_scan_atAdapter.encode(it)
              })
          bindString(parameterIndex++, last_status)
        }
    // Runs after the write so that listeners on auto_sync_folder see the new row when their
    // queries re-execute, for example the Query objects from selectFoldersForBrain and
    // selectAllFolders.
    notifyQueries(-1_647_108_878) { emit ->
      emit("auto_sync_folder")
    }
    return result
  }

  /**
   * Flips a folder's enabled flag. The arguments come in SQL order, value first and id last, and
   * an unknown id updates zero rows.
   */
  public fun updateFolderEnabled(enabled: Boolean, id: String): QueryResult<Long> {
    val result = driver.execute(-92_875_297,
        """UPDATE auto_sync_folder SET enabled = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindBoolean(parameterIndex++, enabled)
          bindString(parameterIndex++, id)
        }
    // Emitting auto_sync_folder also re-runs selectTrackedForBrain and selectCandidatesForBrain,
    // since both join the folder's enabled flag.
    notifyQueries(-92_875_297) { emit ->
      emit("auto_sync_folder")
    }
    return result
  }

  /**
   * Records the outcome of a scan: a null last_scan_at writes NULL, and last_status is always
   * overwritten.
   */
  public fun updateFolderScan(
    last_scan_at: Instant?,
    last_status: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_159_876_449,
        """UPDATE auto_sync_folder SET last_scan_at = ?, last_status = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_scan_at?.let { auto_sync_folderAdapter.last_scan_atAdapter.encode(it)
              })
          bindString(parameterIndex++, last_status)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_159_876_449) { emit ->
      emit("auto_sync_folder")
    }
    return result
  }

  /**
   * Removes one folder row. The statement touches only auto_sync_folder; links in
   * auto_sync_document that still name the folder are cleared by clearFolderLinksForFolder, which
   * is a separate call.
   */
  public fun deleteFolder(id: String): QueryResult<Long> {
    val result = driver.execute(1_133_732_452, """DELETE FROM auto_sync_folder WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(1_133_732_452) { emit ->
      emit("auto_sync_folder")
      // Listeners on auto_sync_ignored are told as well, so a live selectIgnoredForFolder query
      // re-runs after a folder is removed.
      emit("auto_sync_ignored")
    }
    return result
  }

  /**
   * Creates a tracking row carrying only document_id and brain_id. With OR IGNORE, a new row that
   * clashes with an existing one under a uniqueness constraint is dropped: the existing row keeps
   * its choice and link, and the result counts 0 affected rows.
   */
  public fun insertTrackedIfAbsent(document_id: String, brain_id: String): QueryResult<Long> {
    val result = driver.execute(-1_519_151_108,
        """INSERT OR IGNORE INTO auto_sync_document(document_id, brain_id) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_id)
          bindString(parameterIndex++, brain_id)
        }
    notifyQueries(-1_519_151_108) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Sets the document's pin choice. true or false records an explicit choice, while null clears it
   * and so removes the document from selectPinnedForBrain; bindBoolean takes the null directly.
   */
  public fun updateChoice(enabled: Boolean?, document_id: String): QueryResult<Long> {
    val result = driver.execute(861_276_213,
        """UPDATE auto_sync_document SET enabled = ? WHERE document_id = ?""", 2) {
          var parameterIndex = 0
          bindBoolean(parameterIndex++, enabled)
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(861_276_213) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Stores what the last check of the document's file found: the modification time seen and an
   * error code. Either may be null, which clears that column.
   */
  public fun updateObserved(
    last_seen_modified_at: Instant?,
    last_error_code: String?,
    document_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_572_841_564,
        """UPDATE auto_sync_document SET last_seen_modified_at = ?, last_error_code = ? WHERE document_id = ?""",
        3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, last_seen_modified_at?.let { auto_sync_documentAdapter.last_seen_modified_atAdapter.encode(it)
              })
          bindString(parameterIndex++, last_error_code)
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(1_572_841_564) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Points the document at a folder and a path inside it, or detaches it when both are null. To
   * keep one document per folder path, callers can run clearFolderLinkAtPath first for the same
   * pair.
   */
  public fun updateFolderLink(
    folder_id: String?,
    relative_path: String?,
    document_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_160_078_820,
        """UPDATE auto_sync_document SET folder_id = ?, relative_path = ? WHERE document_id = ?""",
        3) {
          var parameterIndex = 0
          bindString(parameterIndex++, folder_id)
          bindString(parameterIndex++, relative_path)
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(-1_160_078_820) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Unlinks every other document linked to the same folder and path, and leaves the row for
   * document_id untouched. Example: documents A and B are both at folder F, path x.md; calling
   * with (F, x.md, A) nulls B's folder_id and relative_path and leaves A alone.
   */
  public fun clearFolderLinkAtPath(
    folder_id: String?,
    relative_path: String?,
    document_id: String,
  ): QueryResult<Long> {
    // A null parameter needs IS, since = never matches NULL in SQL
    val result = driver.execute(null, """
        |UPDATE auto_sync_document SET folder_id = NULL, relative_path = NULL
        |WHERE folder_id ${ if (folder_id == null) "IS" else "=" } ? AND relative_path ${ if (relative_path == null) "IS" else "=" } ? AND document_id != ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, folder_id)
          bindString(parameterIndex++, relative_path)
          bindString(parameterIndex++, document_id)
        }
    // The driver got null as its statement identifier because the SQL text depends on the
    // arguments, but notifyQueries still takes a fixed identifier.
    notifyQueries(-468_935_934) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Detaches every document linked to the folder by nulling folder_id and relative_path; the
   * tracking rows, their pin choices and their observed fields remain. With null it matches rows
   * that already have no folder and sets them to NULL again.
   */
  public fun clearFolderLinksForFolder(folder_id: String?): QueryResult<Long> {
    val result = driver.execute(null,
        """UPDATE auto_sync_document SET folder_id = NULL, relative_path = NULL WHERE folder_id ${ if (folder_id == null) "IS" else "=" } ?""",
        1) {
          var parameterIndex = 0
          bindString(parameterIndex++, folder_id)
        }
    notifyQueries(1_645_486_670) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Removes a document's tracking row, which drops its pin choice and folder link together. A
   * rememberDeleteForDocument call for the same document must come before this, because that
   * statement reads the folder and path from this row.
   */
  public fun deleteTracked(document_id: String): QueryResult<Long> {
    val result = driver.execute(401_821_684,
        """DELETE FROM auto_sync_document WHERE document_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_id)
        }
    notifyQueries(401_821_684) { emit ->
      emit("auto_sync_document")
    }
    return result
  }

  /**
   * Copies the document's folder and relative path into auto_sync_ignored, along with the content
   * hash of its latest version and the given deletion time. Nothing is written when the document
   * has no tracking row, no folder link or no document row, because of the inner JOIN and the
   * folder_id IS NOT NULL filter. With OR REPLACE, a new row that clashes under a uniqueness
   * constraint replaces the earlier entry rather than failing.
   */
  public fun rememberDeleteForDocument(deletedAt: Instant, documentId: String): QueryResult<Long> {
    val result = driver.execute(1_887_587_521,
        """
        |INSERT OR REPLACE INTO auto_sync_ignored(folder_id, relative_path, sha256, deleted_at)
        |SELECT t.folder_id, t.relative_path, IFNULL(v.content_sha256, ''), ?
        |FROM auto_sync_document t
        |JOIN document d ON d.id = t.document_id
        |LEFT JOIN document_version v ON v.id = d.latest_version_id
        |WHERE t.document_id = ? AND t.folder_id IS NOT NULL
        """.trimMargin(), 2) {
          var parameterIndex = 0
          // The bind order follows the SQL: deletedAt fills the SELECT's constant column first,
          // then documentId fills the WHERE clause.
          bindLong(parameterIndex++, auto_sync_ignoredAdapter.deleted_atAdapter.encode(deletedAt))
          bindString(parameterIndex++, documentId)
        }
    // Only auto_sync_ignored is emitted, since the statement reads the other tables but writes
    // none of them.
    notifyQueries(1_887_587_521) { emit ->
      emit("auto_sync_ignored")
    }
    return result
  }

  /**
   * Forgets one remembered delete, so that path under folder_id is no longer listed by
   * selectIgnoredForFolder; if no row matches, nothing changes.
   */
  public fun deleteIgnored(folder_id: String, relative_path: String): QueryResult<Long> {
    val result = driver.execute(-1_073_334_884,
        """DELETE FROM auto_sync_ignored WHERE folder_id = ? AND relative_path = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, folder_id)
          bindString(parameterIndex++, relative_path)
        }
    notifyQueries(-1_073_334_884) { emit ->
      emit("auto_sync_ignored")
    }
    return result
  }

  /**
   * Backs selectFoldersForBrain and keeps brain_id so that each execute binds it again. Listeners
   * attach to auto_sync_folder, so any write that emits that table re-runs this query.
   */
  private inner class SelectFoldersForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_folder", listener = listener)
    }

    /**
     * The mapper here walks the cursor and is supplied by Query's own list and single-row helpers;
     * the row mapper passed to the constructor is applied to each row from inside that walk.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-309_766_165,
        """SELECT auto_sync_folder.id, auto_sync_folder.brain_id, auto_sync_folder.root_path, auto_sync_folder.enabled, auto_sync_folder.created_at, auto_sync_folder.last_scan_at, auto_sync_folder.last_status FROM auto_sync_folder WHERE brain_id = ? ORDER BY created_at, id""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "AutoSync.sq:selectFoldersForBrain"
  }

  private inner class SelectFolderByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_folder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(450_485_863,
        """SELECT auto_sync_folder.id, auto_sync_folder.brain_id, auto_sync_folder.root_path, auto_sync_folder.enabled, auto_sync_folder.created_at, auto_sync_folder.last_scan_at, auto_sync_folder.last_status FROM auto_sync_folder WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "AutoSync.sq:selectFolderById"
  }

  /**
   * Listens only on auto_sync_document, so a change to a folder does not re-run this query.
   */
  private inner class SelectTrackedQuery<out T : Any>(
    public val document_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_330_049_923,
        """SELECT auto_sync_document.document_id, auto_sync_document.brain_id, auto_sync_document.enabled, auto_sync_document.folder_id, auto_sync_document.relative_path, auto_sync_document.last_seen_modified_at, auto_sync_document.last_error_code FROM auto_sync_document WHERE document_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_id)
    }

    override fun toString(): String = "AutoSync.sq:selectTracked"
  }

  /**
   * Listens only on auto_sync_document, because pin choices live entirely in that table.
   */
  private inner class SelectPinnedForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(392_528_172,
        """SELECT document_id, enabled FROM auto_sync_document WHERE brain_id = ? AND enabled IS NOT NULL""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "AutoSync.sq:selectPinnedForBrain"
  }

  private inner class SelectTrackedForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both auto_sync_document and auto_sync_folder because the SQL joins in the
     * folder's enabled flag; a write to either table re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_document", "auto_sync_folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", "auto_sync_folder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_687_254_960,
        """
        |SELECT t.document_id, t.enabled, t.folder_id, f.enabled AS folder_enabled
        |FROM auto_sync_document t
        |LEFT JOIN auto_sync_folder f ON f.id = t.folder_id
        |WHERE t.brain_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "AutoSync.sq:selectTrackedForBrain"
  }

  private inner class SelectLinksForFolderQuery<out T : Any>(
    public val folder_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also watches document and document_version, since status, size and hash come from those
     * joins; a write to those tables refreshes this result only if it emits their names.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_document", "document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", "document", "document_version", listener =
          listener)
    }

    /**
     * The text itself switches between IS and = on folder_id, so the driver gets null as the
     * identifier; the ? is bound with folder_id either way, as NULL in the IS case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT t.document_id, t.relative_path, t.enabled AS pinned, t.last_seen_modified_at,
        |       d.status, v.file_size_bytes, v.content_sha256
        |FROM auto_sync_document t
        |JOIN document d ON d.id = t.document_id
        |LEFT JOIN document_version v ON v.id = d.latest_version_id
        |WHERE t.folder_id ${ if (folder_id == null) "IS" else "=" } ?
        |ORDER BY t.relative_path
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, folder_id)
    }

    override fun toString(): String = "AutoSync.sq:selectLinksForFolder"
  }

  private inner class SelectTrackedForFolderQuery<out T : Any>(
    public val folder_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Only auto_sync_document is watched, because this SQL reads no other table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT auto_sync_document.document_id, auto_sync_document.brain_id, auto_sync_document.enabled, auto_sync_document.folder_id, auto_sync_document.relative_path, auto_sync_document.last_seen_modified_at, auto_sync_document.last_error_code FROM auto_sync_document WHERE folder_id ${ if (folder_id == null) "IS" else "=" } ? ORDER BY relative_path""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, folder_id)
    }

    override fun toString(): String = "AutoSync.sq:selectTrackedForFolder"
  }

  private inner class SelectMissingDocumentIdsForFolderQuery<out T : Any>(
    public val folder_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Watches document as well, because a status change to or from MISSING_AT_SOURCE changes
      // which ids come back.
      driver.addListener("auto_sync_document", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_document", "document", listener = listener)
    }

    /**
     * MISSING_AT_SOURCE is a literal in the SQL, so only that exact status string matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT t.document_id FROM auto_sync_document t
        |JOIN document d ON d.id = t.document_id
        |WHERE t.folder_id ${ if (folder_id == null) "IS" else "=" } ? AND d.status = 'MISSING_AT_SOURCE'
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, folder_id)
    }

    override fun toString(): String = "AutoSync.sq:selectMissingDocumentIdsForFolder"
  }

  private inner class SelectCandidatesForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Five tables are watched because the SQL reads document, document_version, source,
     * auto_sync_document and auto_sync_folder; a write to any of them re-runs the candidate list.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", "source", "auto_sync_document",
          "auto_sync_folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", "source", "auto_sync_document",
          "auto_sync_folder", listener = listener)
    }

    /**
     * The origin subquery picks one source per document: WEB sources sort first, then the newest
     * added_at, then the highest id as a tie-break. Example: a FILE source added later and a WEB
     * source added earlier give the WEB one; two WEB sources with equal added_at give the one with
     * the greater id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_173_452_068, """
        |SELECT d.id AS document_id, d.status, d.latest_version_id,
        |       v.file_size_bytes, v.content_sha256, v.original_modified_at,
        |       origin.source_type AS origin_type, origin.original_uri AS origin_uri,
        |       t.enabled AS pinned, t.folder_id, t.relative_path, t.last_seen_modified_at, t.last_error_code,
        |       f.enabled AS folder_enabled
        |FROM document d
        |JOIN document_version v ON v.id = d.latest_version_id
        |JOIN source AS origin ON origin.id =
        |    (SELECT newest.id FROM source AS newest
        |     WHERE newest.document_id = d.id
        |     ORDER BY CASE newest.source_type WHEN 'WEB' THEN 0 ELSE 1 END, newest.added_at DESC, newest.id DESC
        |     LIMIT 1)
        |LEFT JOIN auto_sync_document t ON t.document_id = d.id
        |LEFT JOIN auto_sync_folder f ON f.id = t.folder_id
        |WHERE d.brain_id = ? AND d.status IN ('READY', 'MISSING_AT_SOURCE')
        |ORDER BY d.id
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, brain_id)
    }

    override fun toString(): String = "AutoSync.sq:selectCandidatesForBrain"
  }

  /**
   * Takes a non-null folder_id, so its SQL always uses = and the driver gets a fixed identifier.
   */
  private inner class SelectIgnoredForFolderQuery<out T : Any>(
    public val folder_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("auto_sync_ignored", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("auto_sync_ignored", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(664_895_916,
        """SELECT auto_sync_ignored.folder_id, auto_sync_ignored.relative_path, auto_sync_ignored.sha256, auto_sync_ignored.deleted_at FROM auto_sync_ignored WHERE folder_id = ? ORDER BY relative_path""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, folder_id)
    }

    override fun toString(): String = "AutoSync.sq:selectIgnoredForFolder"
  }
}
