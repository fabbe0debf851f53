/*
 * Wraps the document, document_version and document_text tables of a workspace database in typed
 * reads and writes over a SqlDriver. Each read returns a Query backed by a private inner class.
 * That class runs fixed SQL, binds the caller's arguments and hands the cursor columns to a
 * mapper, and a second overload maps each row into a row class. A Query re-runs when one of the
 * tables it listens on is notified. Each write runs one statement and then calls notifyQueries
 * with the tables whose Queries must refresh. Documents move between the status strings IMPORTING,
 * READY, FAILED and MISSING_AT_SOURCE, and Instant columns are stored as longs through the
 * adapters passed in.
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
 * Gets the driver and transaction support from TransacterImpl, so callers can wrap several of
 * these writes in one transaction. documentAdapter converts the document timestamps and
 * document_versionAdapter the version timestamps between Instant and the long values bound and
 * read here; the encode and decode sides must stay paired.
 */
public class DocumentQueries(
  driver: SqlDriver,
  private val documentAdapter: Document.Adapter,
  private val document_versionAdapter: Document_version.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads every document of one brain, most recently updated first. Columns 0 to 9 arrive in table
   * order. The `!!` reads mean a NULL in id, brain_id, display_name, media_type, status or either
   * timestamp throws while mapping. original_extension, latest_version_id and failure_code pass
   * through as null. Both timestamps are read as longs and decoded with documentAdapter before the
   * mapper sees them.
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
   * Maps each row of the same query into Document. The lambda uses brain_id_ because brain_id
   * already names the function argument.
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
   * Like [selectDocumentsForBrain] but left-joins the current version and the newest source,
   * exposing `latest_size_bytes` and `origin_uri`.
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
      origin_uri: String?,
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
      cursor.getLong(10),
      cursor.getString(11)
    )
  }

  /**
   * Row-class form of the joined listing. Both joins are LEFT JOINs, so every document of the
   * brain still appears. latest_size_bytes is null when latest_version_id is null or names no
   * version row. origin_uri is null when no source row points at the document.
   */
  public fun selectDocumentEntriesForBrain(brain_id: String): Query<SelectDocumentEntriesForBrain>
      = selectDocumentEntriesForBrain(brain_id) { id, brain_id_, display_name, media_type, original_extension, latest_version_id, status, failure_code, created_at, updated_at, latest_size_bytes, origin_uri ->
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
      latest_size_bytes,
      origin_uri
    )
  }

  /**
   * Live document count and unreadable count (status = FAILED) per brain.
   */
  public fun <T : Any> selectDocumentCountsByBrain(mapper: (
      brain_id: String,
      document_count: Long,
      unreadable_count: Long,
    ) -> T): Query<T> = Query(298988520, arrayOf("document"), driver, "Document.sq",
      "selectDocumentCountsByBrain",
      """
      |SELECT brain_id,
      |       COUNT(*) AS document_count,
      |       IFNULL(SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END), 0) AS unreadable_count
      |FROM document
      |GROUP BY brain_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Live document count and unreadable count (status = FAILED) per brain.
   */
  public fun selectDocumentCountsByBrain(): Query<SelectDocumentCountsByBrain> =
      selectDocumentCountsByBrain { brain_id, document_count, unreadable_count ->
    SelectDocumentCountsByBrain(
      brain_id,
      document_count,
      unreadable_count
    )
  }

  /**
   * Looks up one document by id. An unknown id yields an empty result rather than an error. The
   * Query refreshes on any document notification, not only on changes to this row.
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
   * Document-mapped form of the lookup by id. The lambda uses id_ so the column value does not
   * shadow the id argument.
   */
  public fun selectDocumentById(id: String): Query<Document> = selectDocumentById(id) { id_,
      brain_id, display_name, media_type, original_extension, latest_version_id, status,
      failure_code, created_at, updated_at ->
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
   * Finds a READY document in the brain whose current version, the row named by latest_version_id,
   * has the given content_sha256. The join is inner, so documents without a current version never
   * match, and hashes of older versions are ignored. With several matches, LIMIT 1 without ORDER
   * BY returns whichever row SQLite produces first.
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
   * Document-mapped form of the ready-by-hash lookup; the field order matches the cursor columns 0
   * to 9.
   */
  public fun findReadyDocumentByHash(brain_id: String, content_sha256: String): Query<Document> =
      findReadyDocumentByHash(brain_id, content_sha256) { id, brain_id_, display_name, media_type,
      original_extension, latest_version_id, status, failure_code, created_at, updated_at ->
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
   * Like the ready lookup, but MISSING_AT_SOURCE documents also match, and READY ones sort first,
   * then by id. Example: if document b is READY and document a is MISSING_AT_SOURCE with the same
   * hash, b is returned even though a sorts first by id. Between two READY matches, the smaller id
   * wins.
   */
  public fun <T : Any> findDocumentByHashForRelink(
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
  ): Query<T> = FindDocumentByHashForRelinkQuery(brain_id, content_sha256) { cursor ->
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
   * Document-mapped form of the relink lookup; the ordering rules are those of the generic
   * overload.
   */
  public fun findDocumentByHashForRelink(brain_id: String, content_sha256: String): Query<Document>
      = findDocumentByHashForRelink(brain_id, content_sha256) { id, brain_id_, display_name,
      media_type, original_extension, latest_version_id, status, failure_code, created_at,
      updated_at ->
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
   * Reads every document, across all brains, whose status equals the argument exactly; the
   * comparison is case-sensitive text equality. The mapper names the column status_ so it does not
   * shadow the argument.
   */
  public fun <T : Any> selectDocumentsWithStatus(status: String, mapper: (
      id: String,
      brain_id: String,
      display_name: String,
      media_type: String,
      original_extension: String?,
      latest_version_id: String?,
      status_: String,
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
   * Document-mapped form of the status filter; each row's own status goes into the status field.
   */
  public fun selectDocumentsWithStatus(status: String): Query<Document> =
      selectDocumentsWithStatus(status) { id, brain_id, display_name, media_type, original_extension,
      latest_version_id, status_, failure_code, created_at, updated_at ->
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
   * Reads one version row by id, with all 17 columns in table order. language_confidence comes
   * from getDouble and may be null. original_modified_at is decoded only when the stored long is
   * non-null, so a NULL column yields null instead of reaching the adapter. Required columns such
   * as content_sha256, structure_version and pii_state throw on NULL because of the `!!`.
   */
  public fun <T : Any> selectVersionById(
    id: String,
    mapper: (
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
      structure_version: Long,
      language: String?,
      language_confidence: Double?,
      pii_state: String,
      pii_detector_version: String?,
      source_revision_id: String?,
      original_modified_at: Instant?,
    ) -> T,
  ): Query<T> = SelectVersionByIdQuery(id) { cursor ->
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
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)?.let { document_versionAdapter.original_modified_atAdapter.decode(it) }
    )
  }

  /**
   * Copies the 17 mapper arguments into Document_version in the same order.
   */
  public fun selectVersionById(id: String): Query<Document_version> = selectVersionById(id) {
      id_, document_id, content_sha256, file_size_bytes, imported_relative_path, extractor_id,
      extractor_version, source_blob_id, canonical_text_blob_id, created_at, structure_version,
      language, language_confidence, pii_state, pii_detector_version, source_revision_id,
      original_modified_at ->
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
      created_at,
      structure_version,
      language,
      language_confidence,
      pii_state,
      pii_detector_version,
      source_revision_id,
      original_modified_at
    )
  }

  /**
   * Ids of the current versions of READY documents whose PII state is PENDING or whose
   * detector stamp differs from [pii_detector_version], oldest first.
   */
  public fun selectReadyVersionsNeedingPiiDetection(pii_detector_version: String?): Query<String> =
      SelectReadyVersionsNeedingPiiDetectionQuery(pii_detector_version) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Current versions of READY documents whose structure version is below [structure_version],
   * with the owning brain id, oldest first.
   */
  public fun <T : Any> selectReadyVersionsBelowStructureVersion(structure_version: Long, mapper: (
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
      structure_version: Long,
      language: String?,
      language_confidence: Double?,
      pii_state: String,
      pii_detector_version: String?,
      source_revision_id: String?,
      original_modified_at: Instant?,
      brain_id: String,
    ) -> T): Query<T> = SelectReadyVersionsBelowStructureVersionQuery(structure_version) { cursor ->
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
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)?.let { document_versionAdapter.original_modified_atAdapter.decode(it) },
      cursor.getString(17)!!
    )
  }

  /**
   * Current versions of READY documents whose structure version is below [structure_version],
   * with the owning brain id, oldest first.
   */
  public fun selectReadyVersionsBelowStructureVersion(structure_version: Long):
      Query<SelectReadyVersionsBelowStructureVersion> =
      selectReadyVersionsBelowStructureVersion(structure_version) { id, document_id, content_sha256,
      file_size_bytes, imported_relative_path, extractor_id, extractor_version, source_blob_id,
      canonical_text_blob_id, created_at, structure_version_, language, language_confidence,
      pii_state, pii_detector_version, source_revision_id, original_modified_at, brain_id ->
    SelectReadyVersionsBelowStructureVersion(
      id,
      document_id,
      content_sha256,
      file_size_bytes,
      imported_relative_path,
      extractor_id,
      extractor_version,
      source_blob_id,
      canonical_text_blob_id,
      created_at,
      structure_version_,
      language,
      language_confidence,
      pii_state,
      pii_detector_version,
      source_revision_id,
      original_modified_at,
      brain_id
    )
  }

  /**
   * The source revision recorded for a version.
   */
  public fun <T : Any> selectSourceRevisionForVersion(id: String, mapper: (source_revision_id: String?) -> T): Query<T> =
      SelectSourceRevisionForVersionQuery(id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * The source revision recorded for a version.
   */
  public fun selectSourceRevisionForVersion(id: String): Query<SelectSourceRevisionForVersion> =
      selectSourceRevisionForVersion(id) { source_revision_id ->
    SelectSourceRevisionForVersion(
      source_revision_id
    )
  }

  /**
   * READY documents of a brain with their current version and source revision, ordered by id,
   * at most [limit] rows.
   */
  public fun <T : Any> selectManifestEntriesForBrain(
    brainId: String,
    limit: Long,
    mapper: (
      document_id: String,
      document_version_id: String?,
      source_revision_id: String?,
    ) -> T,
  ): Query<T> = SelectManifestEntriesForBrainQuery(brainId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  /**
   * READY documents of a brain with their current version and source revision, ordered by id,
   * at most [limit] rows.
   */
  public fun selectManifestEntriesForBrain(brainId: String, limit: Long):
      Query<SelectManifestEntriesForBrain> = selectManifestEntriesForBrain(brainId, limit) {
      document_id, document_version_id, source_revision_id ->
    SelectManifestEntriesForBrain(
      document_id,
      document_version_id,
      source_revision_id
    )
  }

  /**
   * Manifest entries for those of the given documents that are READY.
   */
  public fun <T : Any> selectManifestEntriesForDocuments(documentIds: Collection<String>, mapper: (
      document_id: String,
      brain_id: String,
      document_version_id: String?,
      source_revision_id: String?,
    ) -> T): Query<T> = SelectManifestEntriesForDocumentsQuery(documentIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Manifest entries for those of the given documents that are READY.
   */
  public fun selectManifestEntriesForDocuments(documentIds: Collection<String>):
      Query<SelectManifestEntriesForDocuments> =
      selectManifestEntriesForDocuments(documentIds) { document_id, brain_id, document_version_id,
      source_revision_id ->
    SelectManifestEntriesForDocuments(
      document_id,
      brain_id,
      document_version_id,
      source_revision_id
    )
  }

  /**
   * Number of READY documents of a brain per detected language of their current version.
   */
  public fun <T : Any> selectLanguageMixForBrain(brainId: String, mapper: (language: String, documents: Long) -> T):
      Query<T> = SelectLanguageMixForBrainQuery(brainId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Number of READY documents of a brain per detected language of their current version.
   */
  public fun selectLanguageMixForBrain(brainId: String): Query<SelectLanguageMixForBrain> =
      selectLanguageMixForBrain(brainId) { language, documents ->
    SelectLanguageMixForBrain(
      language,
      documents
    )
  }

  /**
   * Language of each given version; versions without a detected language are omitted.
   */
  public fun <T : Any> selectVersionLanguages(versionIds: Collection<String>, mapper: (
      id: String,
      language: String,
    ) -> T): Query<T> = SelectVersionLanguagesQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Language of each given version; versions without a detected language are omitted.
   */
  public fun selectVersionLanguages(versionIds: Collection<String>): Query<SelectVersionLanguages> =
      selectVersionLanguages(versionIds) { id, language ->
    SelectVersionLanguages(
      id,
      language
    )
  }

  /**
   * Creation time of each given version.
   */
  public fun <T : Any> selectVersionImportTimes(versionIds: Collection<String>, mapper: (id: String, created_at: Instant) -> T):
      Query<T> = SelectVersionImportTimesQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * Creation time of each given version.
   */
  public fun selectVersionImportTimes(versionIds: Collection<String>):
      Query<SelectVersionImportTimes> = selectVersionImportTimes(versionIds) { id, created_at ->
    SelectVersionImportTimes(
      id,
      created_at
    )
  }

  /**
   * Current versions of READY documents with no recorded source revision, oldest first,
   * at most [value] rows.
   */
  public fun selectReadyVersionsWithoutSourceRevision(value: Long): Query<String> =
      SelectReadyVersionsWithoutSourceRevisionQuery(value) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists every version of one document, newest created_at first, including versions the document
   * no longer points at. The mapper names the column document_id_ so it does not shadow the
   * argument. The Query listens only on document_version, so a change to the owning document row
   * alone does not refresh it.
   */
  public fun <T : Any> selectVersionsForDocument(
    document_id: String,
    mapper: (
      id: String,
      document_id_: String,
      content_sha256: String,
      file_size_bytes: Long,
      imported_relative_path: String,
      extractor_id: String,
      extractor_version: Long,
      source_blob_id: String?,
      canonical_text_blob_id: String?,
      created_at: Instant,
      structure_version: Long,
      language: String?,
      language_confidence: Double?,
      pii_state: String,
      pii_detector_version: String?,
      source_revision_id: String?,
      original_modified_at: Instant?,
    ) -> T,
  ): Query<T> = SelectVersionsForDocumentQuery(document_id) { cursor ->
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
      document_versionAdapter.created_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13)!!,
      cursor.getString(14),
      cursor.getString(15),
      cursor.getLong(16)?.let { document_versionAdapter.original_modified_atAdapter.decode(it) }
    )
  }

  /**
   * Document_version-mapped form of the per-document version list.
   */
  public fun selectVersionsForDocument(document_id: String): Query<Document_version> =
      selectVersionsForDocument(document_id) { id, document_id_, content_sha256, file_size_bytes,
      imported_relative_path, extractor_id, extractor_version, source_blob_id,
      canonical_text_blob_id, created_at, structure_version, language, language_confidence,
      pii_state, pii_detector_version, source_revision_id, original_modified_at ->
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
      created_at,
      structure_version,
      language,
      language_confidence,
      pii_state,
      pii_detector_version,
      source_revision_id,
      original_modified_at
    )
  }

  /**
   * Reads the text row keyed by a version id. canonical_blocks may be null; the other three
   * columns are required. The Query refreshes on document_text notifications, which
   * insertDocumentText, updateDocumentText and deleteDocumentVersion emit.
   */
  public fun <T : Any> selectTextForVersion(document_version_id: String, mapper: (
      document_version_id_: String,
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
   * Maps the text row into Document_text. The lambda uses document_version_id_ so the column value
   * does not shadow the argument.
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
   * Inserts a document row with all ten columns supplied by the caller, including status and both
   * timestamps. Returns the driver's QueryResult carrying the affected-row count.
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
    // Ten positional placeholders. The 10 after the SQL is the parameter count and must equal the
    // number of binds below, which use zero-based indexes in column order.
    val result = driver.execute(-624932208, """
        |INSERT INTO document(
        |    id, brain_id, display_name, media_type, original_extension,
        |    latest_version_id, status, failure_code, created_at, updated_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, brain_id)
          bindString(2, display_name)
          bindString(3, media_type)
          // bindString accepts null, so a missing extension, version pointer or failure code is
          // stored as SQL NULL.
          bindString(4, original_extension)
          bindString(5, latest_version_id)
          bindString(6, status)
          bindString(7, failure_code)
          // The timestamps are encoded to longs by documentAdapter, the same adapter the selects
          // use to decode them.
          bindLong(8, documentAdapter.created_atAdapter.encode(created_at))
          bindLong(9, documentAdapter.updated_atAdapter.encode(updated_at))
        }
    // Only document is notified. Every Query listening on document re-runs, including the joined
    // entry listing, the hash lookups and the per-brain counts.
    notifyQueries(-624932208) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Marks a READY document as missing at its source and clears any failure_code.
   */
  public fun updateDocumentMissingAtSource(
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // The status guard makes this a no-op unless the document is READY. For example, a FAILED
    // document stays FAILED and the result reports 0 rows, so the count shows whether the
    // transition happened.
    val result = driver.execute(-303234828, """
        |UPDATE document SET status = 'MISSING_AT_SOURCE', failure_code = NULL, updated_at = ?
        |WHERE id = ? AND status = 'READY'
        """.trimMargin(), 2) {
          // updated_at is bound first because its placeholder comes first in the SET clause; id
          // fills the WHERE placeholder.
          bindLong(0, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(1, id)
        }
    notifyQueries(-303234828) { emit ->
      emit("document")
      // semantic_index_mark is notified alongside document, as in every write here that changes
      // status or the version pointer.
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * MISSING_AT_SOURCE -> READY.
   */
  public fun updateDocumentReadyFromMissing(updated_at: Instant, id: String): QueryResult<Long> {
    // The reverse of updateDocumentMissingAtSource, with the same kind of guard. A document that
    // is not MISSING_AT_SOURCE, say IMPORTING, is left untouched and 0 rows are reported.
    // failure_code is cleared again on the way back.
    val result = driver.execute(818224505, """
        |UPDATE document SET status = 'READY', failure_code = NULL, updated_at = ?
        |WHERE id = ? AND status = 'MISSING_AT_SOURCE'
        """.trimMargin(), 2) {
          bindLong(0, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(1, id)
        }
    // Emits the same two tables as the other status transitions.
    notifyQueries(818224505) { emit ->
      emit("document")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Transitions a document to READY, stamping its current version's id and clearing any prior
   * failure_code.
   */
  public fun updateDocumentReady(
    latest_version_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Unlike the two guarded transitions, this update has no status condition, so it moves a
    // document from any status to READY. latest_version_id is stored as given. Passing null leaves
    // a READY document with no current version, and the inner-joined hash, manifest and language
    // queries then skip that document.
    val result = driver.execute(-2098750237, """
        |UPDATE document
        |SET status = 'READY', failure_code = NULL, latest_version_id = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          // The bind order follows the placeholders: version pointer, timestamp, then the id in
          // WHERE.
          bindString(0, latest_version_id)
          bindLong(1, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(-2098750237) { emit ->
      emit("document")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Transitions a document to FAILED with the given [failure_code].
   */
  public fun updateDocumentFailed(
    failure_code: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // Sets FAILED from any status. failure_code is stored as passed, including null. FAILED rows
    // are what selectDocumentCountsByBrain counts as unreadable.
    val result = driver.execute(-983746307, """
        |UPDATE document SET status = 'FAILED', failure_code = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, failure_code)
          bindLong(1, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    // Listeners on document see the new status, and the per-brain counts re-run.
    notifyQueries(-983746307) { emit ->
      emit("document")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Transitions a document to IMPORTING and clears any prior failure_code.
   */
  public fun updateDocumentImporting(updated_at: Instant, id: String): QueryResult<Long> {
    // Moves any document to IMPORTING without touching latest_version_id, so the pointer to the
    // existing version is kept. Because the ready-only queries filter on status, the document
    // drops out of them until it becomes READY again.
    val result = driver.execute(-1896847011, """
        |UPDATE document SET status = 'IMPORTING', failure_code = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(1, id)
        }
    notifyQueries(-1896847011) { emit ->
      emit("document")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Deletes a document.
   */
  public fun deleteDocument(id: String): QueryResult<Long> {
    // Deletes by id. An unknown id deletes nothing and the result reports 0.
    val result = driver.execute(293927810, "DELETE FROM document WHERE id = ?", 1) {
      bindString(0, id)
    }
    // Notifies the document table and eight others. Every Query listening on any of them, such as
    // chunks, versions and sources, re-runs once the delete completes.
    notifyQueries(293927810) { emit ->
      emit("addressable_unit")
      emit("auto_sync_document")
      emit("chat_thread_document_filter")
      emit("document")
      emit("document_chunk")
      emit("document_user_date")
      emit("document_version")
      emit("semantic_index_mark")
      emit("source")
    }
    return result
  }

  /**
   * Creates a version row. The document row is updated separately.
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
    // Writes only eight columns. The blob ids, structure_version, language fields, PII fields,
    // source_revision_id and original_modified_at are not set here and take whatever the table
    // gives them; the update methods below set them later.
    val result = driver.execute(-1961924568, """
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
          // The version's created_at goes through document_versionAdapter, not documentAdapter.
          // The version selects decode it with that same adapter, and their oldest-first ordering
          // depends on the stored value.
          bindLong(7, document_versionAdapter.created_atAdapter.encode(created_at))
        }
    // Only document_version is notified. Document-level listings that show the version's size
    // change only after updateDocumentReady or updateDocumentLatestVersion points the document at
    // this version.
    notifyQueries(-1961924568) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Stamps the detected language and its confidence on a version.
   */
  public fun updateVersionLanguage(
    language: String?,
    language_confidence: Double?,
    id: String,
  ): QueryResult<Long> {
    // Language and confidence are written together. Passing nulls clears an earlier detection, and
    // the version then drops out of selectLanguageMixForBrain and selectVersionLanguages.
    val result = driver.execute(-170701525,
        "UPDATE document_version SET language = ?, language_confidence = ? WHERE id = ?", 3) {
          bindString(0, language)
          // bindDouble accepts null, so an absent confidence is stored as SQL NULL.
          bindDouble(1, language_confidence)
          bindString(2, id)
        }
    notifyQueries(-170701525) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Records a version's PII state and the detector version stamp that was used.
   */
  public fun updateVersionPiiState(
    pii_state: String,
    pii_detector_version: String?,
    id: String,
  ): QueryResult<Long> {
    // pii_state is required; the detector stamp may be null.
    // selectReadyVersionsNeedingPiiDetection compares the stamp with IS NOT. Writing the current
    // detector version together with a state other than PENDING removes the version from that work
    // list. Writing a different stamp, or null while the current version is non-null, keeps it
    // listed.
    val result = driver.execute(854021812,
        "UPDATE document_version SET pii_state = ?, pii_detector_version = ? WHERE id = ?", 3) {
          bindString(0, pii_state)
          bindString(1, pii_detector_version)
          bindString(2, id)
        }
    notifyQueries(854021812) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Records the structure version a version was built under.
   */
  public fun updateStructureVersion(structure_version: Long, id: String): QueryResult<Long> {
    // selectReadyVersionsBelowStructureVersion picks versions strictly below its argument. With
    // target 3, a stored 2 is listed and a stored 3 is not, so writing the target value removes
    // the version from that list.
    val result = driver.execute(1369283178,
        "UPDATE document_version SET structure_version = ? WHERE id = ?", 2) {
          bindLong(0, structure_version)
          bindString(1, id)
        }
    notifyQueries(1369283178) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Records a version's source revision.
   */
  public fun updateVersionSourceRevision(source_revision_id: String?, id: String): QueryResult<Long> {
    // Writing a non-null revision removes a READY document's current version from
    // selectReadyVersionsWithoutSourceRevision. Writing null puts it back, and
    // selectSourceRevisionForVersion then returns a row with a null value.
    val result = driver.execute(1875118249,
        "UPDATE document_version SET source_revision_id = ? WHERE id = ?", 2) {
          bindString(0, source_revision_id)
          bindString(1, id)
        }
    notifyQueries(1875118249) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Stamps the source file's original last-modified time on a version. `null` clears it.
   */
  public fun updateVersionOriginalModifiedAt(original_modified_at: Instant?, id: String):
      QueryResult<Long> {
    val result = driver.execute(1072324512,
        "UPDATE document_version SET original_modified_at = ? WHERE id = ?", 2) {
          // A null Instant is bound as SQL NULL without going through the adapter, which matches
          // the null-aware decode in the version selects.
          bindLong(0, original_modified_at?.let(document_versionAdapter.original_modified_atAdapter::encode))
          bindString(1, id)
        }
    notifyQueries(1072324512) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Sets only the current-version pointer and updated_at; the status stays put.
   */
  public fun updateDocumentLatestVersion(
    latest_version_id: String?,
    updated_at: Instant,
    id: String,
  ): QueryResult<Long> {
    // No status condition and no status change: the pointer and timestamp move whatever the
    // current status is. The method still notifies semantic_index_mark, like the status updates.
    val result = driver.execute(876573329,
        "UPDATE document SET latest_version_id = ?, updated_at = ? WHERE id = ?", 3) {
          bindString(0, latest_version_id)
          bindLong(1, documentAdapter.updated_atAdapter.encode(updated_at))
          bindString(2, id)
        }
    notifyQueries(876573329) { emit ->
      emit("document")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Sets a version's source and canonical-text blob ids.
   */
  public fun setVersionBlobIds(
    source_blob_id: String?,
    canonical_text_blob_id: String?,
    id: String,
  ): QueryResult<Long> {
    // Both blob ids are overwritten together, so passing null for one clears it even when only the
    // other is meant to change. Read the current row first if one must be kept.
    val result = driver.execute(1528228297,
        """
        |UPDATE document_version
        |SET source_blob_id = ?, canonical_text_blob_id = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, source_blob_id)
          bindString(1, canonical_text_blob_id)
          bindString(2, id)
        }
    notifyQueries(1528228297) { emit ->
      emit("document_version")
    }
    return result
  }

  /**
   * Persists a version's canonical text, its optional [canonical_blocks] and character count.
   */
  public fun insertDocumentText(
    document_version_id: String,
    canonical_text: String,
    canonical_blocks: String?,
    character_count: Long,
  ): QueryResult<Long> {
    // Inserts one text row keyed by the version id. character_count is stored as passed; nothing
    // here checks it against canonical_text.
    val result = driver.execute(-1784661027, """
        |INSERT INTO document_text(document_version_id, canonical_text, canonical_blocks, character_count)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, document_version_id)
          bindString(1, canonical_text)
          bindString(2, canonical_blocks)
          bindLong(3, character_count)
        }
    // Only document_text is notified, which refreshes selectTextForVersion Queries.
    notifyQueries(-1784661027) { emit ->
      emit("document_text")
    }
    return result
  }

  /**
   * Replaces a version's canonical text, blocks and character count in place.
   */
  public fun updateDocumentText(
    canonical_text: String,
    canonical_blocks: String?,
    character_count: Long,
    document_version_id: String,
  ): QueryResult<Long> {
    // Matches on document_version_id. If no text row exists yet, nothing is written and 0 rows are
    // reported; this update never creates the row that insertDocumentText makes.
    val result = driver.execute(-1730209299, """
        |UPDATE document_text
        |SET canonical_text = ?, canonical_blocks = ?, character_count = ?
        |WHERE document_version_id = ?
        """.trimMargin(), 4) {
          bindString(0, canonical_text)
          bindString(1, canonical_blocks)
          bindLong(2, character_count)
          bindString(3, document_version_id)
        }
    notifyQueries(-1730209299) { emit ->
      emit("document_text")
    }
    return result
  }

  /**
   * Deletes a single version.
   */
  public fun deleteDocumentVersion(id: String): QueryResult<Long> {
    // Deletes one version by id. The statement touches only document_version. document is not
    // among the notified tables, so document-level Queries do not re-run on this call.
    val result = driver.execute(-243195146, "DELETE FROM document_version WHERE id = ?", 1) {
      bindString(0, id)
    }
    // Notifies the eleven listed tables, so Queries over text, chunks, PII spans, jobs, summaries
    // and the others re-run after the delete.
    notifyQueries(-243195146) { emit ->
      emit("addressable_unit")
      emit("document_chunk")
      emit("document_date_candidate")
      emit("document_text")
      emit("document_version")
      emit("extraction_report")
      emit("materialization_generation")
      emit("pii_span")
      emit("processing_job")
      emit("source_locator")
      emit("summary")
    }
    return result
  }

  /**
   * Backs selectDocumentsForBrain. The brain id is kept on the Query, so every re-execution after
   * a notification binds the same argument.
   */
  private inner class SelectDocumentsForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on document only, the one table this SQL reads; removeListener must
     * name the same table to undo it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * ORDER BY updated_at DESC, id keeps the order stable when two documents share an update time;
     * the id breaks the tie in ascending order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1608005837,
        """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE brain_id = ? ORDER BY updated_at DESC, id""",
        mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "Document.sq:selectDocumentsForBrain"
  }

  /**
   * Listens on document, document_version and source, the three tables the joined SQL reads. A new
   * source or a new version therefore refreshes the listing even when no document row changed.
   */
  private inner class SelectDocumentEntriesForBrainQuery<out T : Any>(
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", "source", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", "source", listener = listener)
    }

    /**
     * The correlated subquery picks, for each document, the source with the latest added_at,
     * breaking ties by the larger id. Example: sources s1 and s2 both added at 10 yield s2.
     * Joining on that single id keeps one row per document even when several sources exist.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(543058442,
        """
        |SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at, document_version.file_size_bytes AS latest_size_bytes,
        |    origin.original_uri AS origin_uri
        |FROM document
        |LEFT JOIN document_version ON document_version.id = document.latest_version_id
        |LEFT JOIN source AS origin ON origin.id =
        |    (SELECT newest.id FROM source AS newest
        |     WHERE newest.document_id = document.id
        |     ORDER BY newest.added_at DESC, newest.id DESC LIMIT 1)
        |WHERE document.brain_id = ?
        |ORDER BY document.updated_at DESC, document.id
        """.trimMargin(), mapper, 1) {
      bindString(0, brain_id)
    }

    override fun toString(): String = "Document.sq:selectDocumentEntriesForBrain"
  }

  /**
   * Backs selectDocumentById and listens on document; the id is kept for re-execution.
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
        driver.executeQuery(106330181,
        """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Document.sq:selectDocumentById"
  }

  /**
   * Listens on document and document_version: a status change, or a new current version with a
   * different hash, can change which document matches.
   */
  private inner class FindReadyDocumentByHashQuery<out T : Any>(
    public val brain_id: String,
    public val content_sha256: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * The two binds follow the WHERE clause order: brain id first, then the hash compared with the
     * current version's content_sha256.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1269049106,
        """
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
   * Backs findDocumentByHashForRelink with the same two arguments and listeners as the ready
   * lookup.
   */
  private inner class FindDocumentByHashForRelinkQuery<out T : Any>(
    public val brain_id: String,
    public val content_sha256: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * The CASE maps READY to 0 and MISSING_AT_SOURCE to 1, so READY sorts first and LIMIT 1 takes
     * it; document.id then orders rows within each status.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1818782815,
        """
        |SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document
        |JOIN document_version ON document_version.id = document.latest_version_id
        |WHERE document.brain_id = ? AND document.status IN ('READY', 'MISSING_AT_SOURCE')
        |    AND document_version.content_sha256 = ?
        |ORDER BY CASE document.status WHEN 'READY' THEN 0 ELSE 1 END, document.id
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, brain_id)
      bindString(1, content_sha256)
    }

    override fun toString(): String = "Document.sq:findDocumentByHashForRelink"
  }

  /**
   * Backs selectDocumentsWithStatus; the status argument is kept for re-execution.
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
     * No ORDER BY, so rows come back in whatever order SQLite scans them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(281976,
        """SELECT document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, document.latest_version_id, document.status, document.failure_code, document.created_at, document.updated_at FROM document WHERE status = ?""",
        mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "Document.sq:selectDocumentsWithStatus"
  }

  /**
   * Backs selectVersionById and listens only on document_version.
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

    /**
     * The column list is explicit and in the order the mapper reads indexes 0 to 16. Reordering it
     * requires the same change to the cursor reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(600993042,
        """
        |SELECT id, document_id, content_sha256, file_size_bytes, imported_relative_path,
        |       extractor_id, extractor_version, source_blob_id, canonical_text_blob_id, created_at, structure_version,
        |       language, language_confidence, pii_state, pii_detector_version, source_revision_id, original_modified_at
        |FROM document_version
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Document.sq:selectVersionById"
  }

  /**
   * Keeps the possibly null detector version for re-execution, and listens on both tables because
   * the READY filter and the current-version join read document.
   */
  private inner class SelectReadyVersionsNeedingPiiDetectionQuery<out T : Any>(
    public val pii_detector_version: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", listener = listener)
    }

    /**
     * IS NOT is a null-safe comparison. With argument v2, stamps NULL or v1 qualify and v2 does
     * not; with a null argument, every non-null stamp qualifies. PENDING rows qualify whatever
     * their stamp. Only current versions of READY documents are considered, oldest created_at
     * first, with ties broken by id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(630088443,
        """
        |SELECT document_version.id
        |FROM document_version
        |JOIN document ON document.latest_version_id = document_version.id
        |WHERE document.status = 'READY'
        |    AND (document_version.pii_state = 'PENDING' OR document_version.pii_detector_version IS NOT ?)
        |ORDER BY document_version.created_at, document_version.id
        """.trimMargin(), mapper, 1) {
      bindString(0, pii_detector_version)
    }

    override fun toString(): String = "Document.sq:selectReadyVersionsNeedingPiiDetection"
  }

  /**
   * Backs selectReadyVersionsBelowStructureVersion and keeps the target structure version for
   * re-execution.
   */
  private inner class SelectReadyVersionsBelowStructureVersionQuery<out T : Any>(
    public val structure_version: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", listener = listener)
    }

    /**
     * Appends document.brain_id as column 17 after the 17 version columns, which is why the mapper
     * reads a string at index 17. Joining on latest_version_id limits the result to current
     * versions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-488280528,
        """
        |SELECT document_version.id, document_version.document_id, document_version.content_sha256, document_version.file_size_bytes, document_version.imported_relative_path, document_version.extractor_id, document_version.extractor_version, document_version.source_blob_id, document_version.canonical_text_blob_id, document_version.created_at, document_version.structure_version, document_version.language, document_version.language_confidence, document_version.pii_state, document_version.pii_detector_version, document_version.source_revision_id, document_version.original_modified_at, document.brain_id
        |FROM document_version
        |JOIN document ON document.latest_version_id = document_version.id
        |WHERE document.status = 'READY' AND document_version.structure_version < ?
        |ORDER BY document_version.created_at, document_version.id
        """.trimMargin(), mapper, 1) {
      bindLong(0, structure_version)
    }

    override fun toString(): String = "Document.sq:selectReadyVersionsBelowStructureVersion"
  }

  /**
   * Backs selectSourceRevisionForVersion.
   */
  private inner class SelectSourceRevisionForVersionQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", listener = listener)
    }

    /**
     * An unknown id yields no row. A version without a revision yields one row whose value is
     * NULL, which the mapper receives as null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1031233987,
        """SELECT source_revision_id FROM document_version WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Document.sq:selectSourceRevisionForVersion"
  }

  /**
   * Backs selectManifestEntriesForBrain and keeps both the brain id and the row cap for
   * re-execution.
   */
  private inner class SelectManifestEntriesForBrainQuery<out T : Any>(
    public val brainId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * The limit is a bound parameter; a negative value means no upper bound in SQLite. Ordering by
     * document id makes the same limit return the same first rows while the data stays unchanged.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(57786998,
        """
        |SELECT d.id AS document_id, d.latest_version_id AS document_version_id, v.source_revision_id
        |FROM document d
        |JOIN document_version v ON v.id = d.latest_version_id
        |WHERE d.brain_id = ? AND d.status = 'READY'
        |ORDER BY d.id
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, brainId)
      bindLong(1, limit)
    }

    override fun toString(): String = "Document.sq:selectManifestEntriesForBrain"
  }

  private inner class SelectManifestEntriesForDocumentsQuery<out T : Any>(
    public val documentIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_version", listener = listener)
    }

    /**
     * createArguments builds one placeholder per id; three ids give (?, ?, ?). The SQL text
     * therefore depends on the collection size, and the statement is executed with a null
     * identifier instead of a fixed one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val documentIdsIndexes = createArguments(count = documentIds.size)
      return driver.executeQuery(null, """
          |SELECT d.id AS document_id, d.brain_id, d.latest_version_id AS document_version_id, v.source_revision_id
          |FROM document d
          |JOIN document_version v ON v.id = d.latest_version_id
          |WHERE d.id IN $documentIdsIndexes AND d.status = 'READY'
          |ORDER BY d.id
          """.trimMargin(), mapper, documentIds.size) {
            // Binds the ids from index 0 in the collection's iteration order, matching the
            // placeholders one to one.
            var parameterIndex = 0
            documentIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "Document.sq:selectManifestEntriesForDocuments"
  }

  /**
   * Backs selectLanguageMixForBrain and listens on both tables, since the READY filter and the
   * current-version join read document.
   */
  private inner class SelectLanguageMixForBrainQuery<out T : Any>(
    public val brainId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", listener = listener)
    }

    /**
     * Counts are per language of current versions of READY documents only. Versions with a NULL
     * language are excluded, so the counts can add up to fewer than the brain's READY documents.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-632142855,
        """
        |SELECT v.language, COUNT(*) AS documents
        |FROM document d
        |JOIN document_version v ON v.id = d.latest_version_id
        |WHERE d.brain_id = ? AND d.status = 'READY' AND v.language IS NOT NULL
        |GROUP BY v.language
        """.trimMargin(), mapper, 1) {
      bindString(0, brainId)
    }

    override fun toString(): String = "Document.sq:selectLanguageMixForBrain"
  }

  private inner class SelectVersionLanguagesQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", listener = listener)
    }

    /**
     * Uses the same placeholder expansion as the manifest query. Ids with no row or with a NULL
     * language produce no output row, so callers get a shorter list rather than null entries.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val versionIdsIndexes = createArguments(count = versionIds.size)
      return driver.executeQuery(null,
          """SELECT id, language FROM document_version WHERE id IN $versionIdsIndexes AND language IS NOT NULL""",
          mapper, versionIds.size) {
            var parameterIndex = 0
            versionIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "Document.sq:selectVersionLanguages"
  }

  /**
   * Backs selectVersionImportTimes with the given ids.
   */
  private inner class SelectVersionImportTimesQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", listener = listener)
    }

    /**
     * Returns one row per existing version id. Unknown ids are dropped, and created_at is decoded
     * by the mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val versionIdsIndexes = createArguments(count = versionIds.size)
      return driver.executeQuery(null, """SELECT id, created_at FROM document_version WHERE id IN $versionIdsIndexes""",
          mapper, versionIds.size) {
            var parameterIndex = 0
            versionIds.forEach {
              bindString(parameterIndex++, it)
            }
          }
    }

    override fun toString(): String = "Document.sq:selectVersionImportTimes"
  }

  /**
   * Backs selectReadyVersionsWithoutSourceRevision; value is the row cap kept for re-execution.
   */
  private inner class SelectReadyVersionsWithoutSourceRevisionQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_version", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_version", "document", listener = listener)
    }

    /**
     * Takes current versions of READY documents whose source_revision_id is NULL, oldest
     * created_at first, then by id. The row cap is bound as the LIMIT parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1120737272,
        """
        |SELECT v.id FROM document_version v
        |JOIN document d ON d.latest_version_id = v.id
        |WHERE d.status = 'READY' AND v.source_revision_id IS NULL
        |ORDER BY v.created_at ASC, v.id ASC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "Document.sq:selectReadyVersionsWithoutSourceRevision"
  }

  /**
   * Backs selectVersionsForDocument.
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
     * Filters on document_id only, so versions that are no longer current are listed too; ties on
     * created_at are broken by ascending id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(657610673,
        """SELECT document_version.id, document_version.document_id, document_version.content_sha256, document_version.file_size_bytes, document_version.imported_relative_path, document_version.extractor_id, document_version.extractor_version, document_version.source_blob_id, document_version.canonical_text_blob_id, document_version.created_at, document_version.structure_version, document_version.language, document_version.language_confidence, document_version.pii_state, document_version.pii_detector_version, document_version.source_revision_id, document_version.original_modified_at FROM document_version WHERE document_id = ? ORDER BY created_at DESC, id""",
        mapper, 1) {
      bindString(0, document_id)
    }

    override fun toString(): String = "Document.sq:selectVersionsForDocument"
  }

  /**
   * Backs selectTextForVersion and listens only on document_text.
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

    /**
     * Reads the text row by document_version_id; the four columns are read in order by index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-545931372,
        """SELECT document_text.document_version_id, document_text.canonical_text, document_text.canonical_blocks, document_text.character_count FROM document_text WHERE document_version_id = ?""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "Document.sq:selectTextForVersion"
  }
}
