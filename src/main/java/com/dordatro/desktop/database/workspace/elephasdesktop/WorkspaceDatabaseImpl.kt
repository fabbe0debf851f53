/*
 * Assembles the workspace database: one SqlDriver shared by a query object per area, each given
 * only the column adapters its tables need. Schema either creates the version-15 layout in one
 * pass or upgrades an older file through numbered steps, each moving version N to N+1. migrate
 * splits that stepwise path around AfterVersion callbacks, so each callback sees the schema
 * exactly as it stands at its version plus one. Triggers in the schema keep a per-brain generation
 * counter in step with embedding, chunk and document changes.
 */
package com.dordatro.desktop.database.workspace.elephasdesktop

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.workspace.AddressableUnitFtsQueries
import com.dordatro.desktop.database.workspace.AddressableUnitQueries
import com.dordatro.desktop.database.workspace.AutoSyncQueries
import com.dordatro.desktop.database.workspace.Auto_sync_document
import com.dordatro.desktop.database.workspace.Auto_sync_folder
import com.dordatro.desktop.database.workspace.Auto_sync_ignored
import com.dordatro.desktop.database.workspace.Brain
import com.dordatro.desktop.database.workspace.BrainQueries
import com.dordatro.desktop.database.workspace.ChatQueries
import com.dordatro.desktop.database.workspace.ChatScopeQueries
import com.dordatro.desktop.database.workspace.Chat_message
import com.dordatro.desktop.database.workspace.Chat_message_feedback
import com.dordatro.desktop.database.workspace.Chat_pin
import com.dordatro.desktop.database.workspace.Chat_thread
import com.dordatro.desktop.database.workspace.Chat_turn
import com.dordatro.desktop.database.workspace.ChunkUnitQueries
import com.dordatro.desktop.database.workspace.Chunk_embedding
import com.dordatro.desktop.database.workspace.Document
import com.dordatro.desktop.database.workspace.DocumentChunkFtsQueries
import com.dordatro.desktop.database.workspace.DocumentChunkQueries
import com.dordatro.desktop.database.workspace.DocumentDateQueries
import com.dordatro.desktop.database.workspace.DocumentQueries
import com.dordatro.desktop.database.workspace.Document_user_date
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.EmbeddingQueries
import com.dordatro.desktop.database.workspace.Embedding_model
import com.dordatro.desktop.database.workspace.ExtractionReportQueries
import com.dordatro.desktop.database.workspace.MaterializationGenerationQueries
import com.dordatro.desktop.database.workspace.PiiDictionaryQueries
import com.dordatro.desktop.database.workspace.PiiSpanQueries
import com.dordatro.desktop.database.workspace.Pii_dictionary_entry
import com.dordatro.desktop.database.workspace.ProcessingJobQueries
import com.dordatro.desktop.database.workspace.Processing_job
import com.dordatro.desktop.database.workspace.Source
import com.dordatro.desktop.database.workspace.SourceLocatorQueries
import com.dordatro.desktop.database.workspace.SourceQueries
import com.dordatro.desktop.database.workspace.SummaryQueries
import com.dordatro.desktop.database.workspace.Sync_blob_transfer
import com.dordatro.desktop.database.workspace.Sync_conflict_copy
import com.dordatro.desktop.database.workspace.Sync_local_change
import com.dordatro.desktop.database.workspace.Sync_outbox
import com.dordatro.desktop.database.workspace.Sync_pending_envelope
import com.dordatro.desktop.database.workspace.Sync_security_event_cache
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceManifestQueries
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import com.dordatro.desktop.database.workspace.Workspace_manifest
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Lets callers reach Schema through WorkspaceDatabase::class without naming the internal
 * implementation type, for example to pass it to a driver that creates or migrates the file.
 */
internal val KClass<WorkspaceDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WorkspaceDatabaseImpl.Schema

/**
 * Passes the driver and every adapter straight through to the implementation constructor. The
 * arguments are positional, but each adapter has its own type, so a misordering fails to compile
 * instead of silently binding the wrong converter.
 */
internal fun KClass<WorkspaceDatabase>.newInstance(
  driver: SqlDriver,
  auto_sync_documentAdapter: Auto_sync_document.Adapter,
  auto_sync_folderAdapter: Auto_sync_folder.Adapter,
  auto_sync_ignoredAdapter: Auto_sync_ignored.Adapter,
  brainAdapter: Brain.Adapter,
  chat_messageAdapter: Chat_message.Adapter,
  chat_message_feedbackAdapter: Chat_message_feedback.Adapter,
  chat_pinAdapter: Chat_pin.Adapter,
  chat_threadAdapter: Chat_thread.Adapter,
  chat_turnAdapter: Chat_turn.Adapter,
  chunk_embeddingAdapter: Chunk_embedding.Adapter,
  documentAdapter: Document.Adapter,
  document_user_dateAdapter: Document_user_date.Adapter,
  document_versionAdapter: Document_version.Adapter,
  embedding_modelAdapter: Embedding_model.Adapter,
  pii_dictionary_entryAdapter: Pii_dictionary_entry.Adapter,
  processing_jobAdapter: Processing_job.Adapter,
  sourceAdapter: Source.Adapter,
  sync_blob_transferAdapter: Sync_blob_transfer.Adapter,
  sync_conflict_copyAdapter: Sync_conflict_copy.Adapter,
  sync_local_changeAdapter: Sync_local_change.Adapter,
  sync_outboxAdapter: Sync_outbox.Adapter,
  sync_pending_envelopeAdapter: Sync_pending_envelope.Adapter,
  sync_security_event_cacheAdapter: Sync_security_event_cache.Adapter,
  workspace_manifestAdapter: Workspace_manifest.Adapter,
): WorkspaceDatabase = WorkspaceDatabaseImpl(driver, auto_sync_documentAdapter, auto_sync_folderAdapter,
    auto_sync_ignoredAdapter, brainAdapter, chat_messageAdapter, chat_message_feedbackAdapter, chat_pinAdapter,
    chat_threadAdapter, chat_turnAdapter, chunk_embeddingAdapter, documentAdapter, document_user_dateAdapter,
    document_versionAdapter, embedding_modelAdapter, pii_dictionary_entryAdapter, processing_jobAdapter,
    sourceAdapter, sync_blob_transferAdapter, sync_conflict_copyAdapter, sync_local_changeAdapter,
    sync_outboxAdapter, sync_pending_envelopeAdapter, sync_security_event_cacheAdapter, workspace_manifestAdapter)

/**
 * Implements WorkspaceDatabase by holding one query object per area on the same driver. Extending
 * TransacterImpl on that driver means transactions opened on the database cover statements issued
 * through any of these query objects. The adapter parameters are plain constructor parameters, not
 * properties; they are only read while the query properties below are initialised.
 */
internal class WorkspaceDatabaseImpl(
  driver: SqlDriver,
  auto_sync_documentAdapter: Auto_sync_document.Adapter,
  auto_sync_folderAdapter: Auto_sync_folder.Adapter,
  auto_sync_ignoredAdapter: Auto_sync_ignored.Adapter,
  brainAdapter: Brain.Adapter,
  chat_messageAdapter: Chat_message.Adapter,
  chat_message_feedbackAdapter: Chat_message_feedback.Adapter,
  chat_pinAdapter: Chat_pin.Adapter,
  chat_threadAdapter: Chat_thread.Adapter,
  chat_turnAdapter: Chat_turn.Adapter,
  chunk_embeddingAdapter: Chunk_embedding.Adapter,
  documentAdapter: Document.Adapter,
  document_user_dateAdapter: Document_user_date.Adapter,
  document_versionAdapter: Document_version.Adapter,
  embedding_modelAdapter: Embedding_model.Adapter,
  pii_dictionary_entryAdapter: Pii_dictionary_entry.Adapter,
  processing_jobAdapter: Processing_job.Adapter,
  sourceAdapter: Source.Adapter,
  sync_blob_transferAdapter: Sync_blob_transfer.Adapter,
  sync_conflict_copyAdapter: Sync_conflict_copy.Adapter,
  sync_local_changeAdapter: Sync_local_change.Adapter,
  sync_outboxAdapter: Sync_outbox.Adapter,
  sync_pending_envelopeAdapter: Sync_pending_envelope.Adapter,
  sync_security_event_cacheAdapter: Sync_security_event_cache.Adapter,
  workspace_manifestAdapter: Workspace_manifest.Adapter,
) : TransacterImpl(driver), WorkspaceDatabase {
  // Query objects built with the driver alone need no column conversion. Every property here is
  // created eagerly, in declaration order, when the database object is constructed.
  public override val addressableUnitQueries: AddressableUnitQueries = AddressableUnitQueries(driver)

  public override val addressableUnitFtsQueries: AddressableUnitFtsQueries =
      AddressableUnitFtsQueries(driver)

  // Besides its three auto-sync adapters this also receives document_versionAdapter, the same
  // instance given to DocumentQueries and DocumentDateQueries, so a change to that adapter reaches
  // all three.
  public override val autoSyncQueries: AutoSyncQueries = AutoSyncQueries(driver,
      auto_sync_folderAdapter,
      auto_sync_documentAdapter,
      auto_sync_ignoredAdapter, document_versionAdapter)

  public override val brainQueries: BrainQueries = BrainQueries(driver, brainAdapter)

  // The five chat adapters are passed in the order of ChatQueries' own parameter list, which
  // differs from the order of this constructor's parameters.
  public override val chatQueries: ChatQueries = ChatQueries(driver, chat_threadAdapter,
      chat_turnAdapter, chat_messageAdapter, chat_pinAdapter, chat_message_feedbackAdapter)

  public override val chatScopeQueries: ChatScopeQueries = ChatScopeQueries(driver)

  public override val chunkUnitQueries: ChunkUnitQueries = ChunkUnitQueries(driver)

  // Shares document_versionAdapter with the auto-sync and date query objects.
  public override val documentQueries: DocumentQueries = DocumentQueries(driver, documentAdapter,
      document_versionAdapter)

  public override val documentChunkQueries: DocumentChunkQueries = DocumentChunkQueries(driver)

  public override val documentChunkFtsQueries: DocumentChunkFtsQueries =
      DocumentChunkFtsQueries(driver)

  // Gets the user-date adapter plus the shared document_version adapter.
  public override val documentDateQueries: DocumentDateQueries = DocumentDateQueries(driver,
      document_user_dateAdapter, document_versionAdapter)

  // Receives the model and vector adapters for the embedding_model and chunk_embedding tables.
  public override val embeddingQueries: EmbeddingQueries = EmbeddingQueries(driver,
      embedding_modelAdapter, chunk_embeddingAdapter)

  public override val extractionReportQueries: ExtractionReportQueries =
      ExtractionReportQueries(driver)

  public override val materializationGenerationQueries: MaterializationGenerationQueries =
      MaterializationGenerationQueries(driver)

  // Only the dictionary table needs an adapter; pii_span is served by PiiSpanQueries with the
  // driver alone.
  public override val piiDictionaryQueries: PiiDictionaryQueries = PiiDictionaryQueries(driver,
      pii_dictionary_entryAdapter)

  public override val piiSpanQueries: PiiSpanQueries = PiiSpanQueries(driver)

  // Takes the processing_job adapter for the job table.
  public override val processingJobQueries: ProcessingJobQueries = ProcessingJobQueries(driver,
      processing_jobAdapter)

  // Takes the adapter for the source table.
  public override val sourceQueries: SourceQueries = SourceQueries(driver, sourceAdapter)

  public override val sourceLocatorQueries: SourceLocatorQueries = SourceLocatorQueries(driver)

  public override val summaryQueries: SummaryQueries = SummaryQueries(driver)

  // Gets the manifest adapter, so created_at passes through created_atAdapter both when the row is
  // written and when it is read.
  public override val workspaceManifestQueries: WorkspaceManifestQueries =
      WorkspaceManifestQueries(driver, workspace_manifestAdapter)

  // Receives the six sync adapters; the other sync tables in the schema have no adapter passed in
  // here.
  public override val workspaceSyncQueries: WorkspaceSyncQueries = WorkspaceSyncQueries(driver,
      sync_local_changeAdapter, sync_outboxAdapter, sync_pending_envelopeAdapter,
      sync_conflict_copyAdapter, sync_security_event_cacheAdapter, sync_blob_transferAdapter)

  // Holds the schema version and the SQL for both paths: create for an empty file and migrate for
  // an existing one. The two paths must end in the same table layout, so a table or column added
  // in one needs a matching change in the other.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds this version directly, and migrateInternal has steps for N from 1 to 14, the
    // last taking 14 to 15. Raising this number without adding a step for the old value would
    // leave migrate with nothing to run for that gap.
    public override val version: Long
      get() = 15

    // Runs every statement once, in order: tables first, then indexes and triggers, then the two
    // full-text virtual tables. There is no IF NOT EXISTS anywhere, so this expects an empty
    // database, and running it against an existing file fails on the first table that is already
    // there.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // addressable_unit keeps an integer AUTOINCREMENT row key next to the public text id, which
      // is UNIQUE so that other tables can reference it. Its foreign keys name document and
      // document_version, which are created further down; SQLite accepts this because it resolves
      // a foreign key target only when rows are written. Deleting a document or one of its
      // versions removes its units.
      driver.execute(null, """
          |CREATE TABLE addressable_unit (
          |    internal_id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    id TEXT NOT NULL UNIQUE,
          |    brain_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    document_version_id TEXT NOT NULL,
          |    unit_type TEXT NOT NULL,
          |    unit_subclass TEXT,
          |    sequence INTEGER NOT NULL,
          |    parent_unit_id TEXT,
          |    page_number INTEGER,
          |    level INTEGER,
          |    block_index INTEGER,
          |    text TEXT NOT NULL,
          |    extraction_method TEXT NOT NULL,
          |    has_images INTEGER NOT NULL DEFAULT 0,
          |    char_count INTEGER NOT NULL,
          |    content_hash TEXT NOT NULL,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // A watched root folder per brain. enabled defaults to 1 and last_status to NEVER_SCANNED,
      // so an insert that omits them yields an active folder that has not been scanned yet.
      // Folders disappear with their brain.
      driver.execute(null, """
          |CREATE TABLE auto_sync_folder (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    brain_id TEXT NOT NULL,
          |    root_path TEXT NOT NULL,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL,
          |    last_scan_at INTEGER,
          |    last_status TEXT NOT NULL DEFAULT 'NEVER_SCANNED',
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The CHECK ties folder_id and relative_path together: both NULL (a document with no folder
      // link) or both set. For example ('f1', 'a.pdf') and (NULL, NULL) pass, while ('f1', NULL)
      // is rejected. folder_id has no ON DELETE action, so while foreign keys are enforced,
      // deleting a folder that still has linked documents is refused instead of cascading.
      driver.execute(null, """
          |CREATE TABLE auto_sync_document (
          |    document_id TEXT NOT NULL PRIMARY KEY,
          |    brain_id TEXT NOT NULL,
          |    enabled INTEGER,
          |    folder_id TEXT,
          |    relative_path TEXT,
          |    last_seen_modified_at INTEGER,
          |    last_error_code TEXT,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE,
          |    FOREIGN KEY (folder_id) REFERENCES auto_sync_folder(id),
          |    CHECK ((folder_id IS NULL) = (relative_path IS NULL))
          |)
          """.trimMargin(), 0)
      // One row per (folder, relative path), holding the content hash and deletion time; rows go
      // away with their folder.
      driver.execute(null, """
          |CREATE TABLE auto_sync_ignored (
          |    folder_id TEXT NOT NULL,
          |    relative_path TEXT NOT NULL,
          |    sha256 TEXT NOT NULL,
          |    deleted_at INTEGER NOT NULL,
          |    PRIMARY KEY (folder_id, relative_path),
          |    FOREIGN KEY (folder_id) REFERENCES auto_sync_folder(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Tables that declare a foreign key to brain cascade from it, so deleting a brain also
      // removes its documents, folders, pins, dictionary entries, sources and catch-up row.
      // Several tables carry a brain_id column without such a key, and those rows are left as they
      // are.
      driver.execute(null, """
          |CREATE TABLE brain (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    is_pinned INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    last_opened_at INTEGER
          |)
          """.trimMargin(), 0)
      // scope_kind defaults to BRAIN, so inserts that leave it out, and threads that already
      // existed when a migration added the column, read as BRAIN.
      driver.execute(null, """
          |CREATE TABLE chat_thread (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    -- SPEC-015 plan P21: BRAIN | NO_KNOWLEDGE_SCOPE — the current default, never history.
          |    scope_kind TEXT NOT NULL DEFAULT 'BRAIN'
          |)
          """.trimMargin(), 0)
      // Links a thread to its brains, with position giving their order. The key (thread_id,
      // brain_id) stops one brain being listed twice in a thread, and a link row goes away when
      // either the thread or the brain is deleted.
      driver.execute(null, """
          |CREATE TABLE chat_thread_brain (
          |    thread_id TEXT NOT NULL,
          |    brain_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    PRIMARY KEY (thread_id, brain_id),
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Turns belong to a thread and are deleted with it; the index on (thread_id, created_at, id)
      // gives them a stable order even when two turns share a timestamp.
      driver.execute(null, """
          |CREATE TABLE chat_turn (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    thread_id TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    completed_at INTEGER,
          |    -- SPEC-015 plan P21: immutable scope kind, the answer category the run committed, the
          |    -- digest of chat_turn_source_manifest, and the choice-set handle of a NEEDS_INPUT turn.
          |    scope_kind TEXT NOT NULL DEFAULT 'BRAIN',
          |    answer_category TEXT,
          |    manifest_hash TEXT,
          |    choice_set_handle TEXT,
          |    -- SPEC-041: CHECKED / NOT_CHECKED for an agent answer; NULL where the checks do not apply and
          |    -- for every turn saved before SPEC-041 (all of which went through them).
          |    answer_check TEXT,
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // brain_id has no foreign key and the display name is copied in, so a turn keeps its
      // recorded scope after the brain is renamed or deleted. Rows cascade only from the turn.
      driver.execute(null, """
          |CREATE TABLE chat_turn_brain_scope (
          |    turn_id TEXT NOT NULL,
          |    brain_id TEXT NOT NULL,
          |    brain_display_name_snapshot TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    PRIMARY KEY (turn_id, brain_id),
          |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // A message belongs to both a thread and a turn and is deleted with either of them. A unique
      // index created further down allows only one message per (turn, role).
      driver.execute(null, """
          |CREATE TABLE chat_message (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    thread_id TEXT NOT NULL,
          |    turn_id TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
          |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // ordinal numbers the citations within a message, and (message_id, ordinal) is the key that
      // anchor rows point at. The brain, document and version ids have no foreign keys, so a
      // citation and its name snapshots remain after the cited document is removed.
      driver.execute(null, """
          |CREATE TABLE chat_message_citation (
          |    message_id TEXT NOT NULL,
          |    ordinal INTEGER NOT NULL,
          |    source_label TEXT NOT NULL,
          |    brain_id TEXT NOT NULL,
          |    brain_display_name_snapshot TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    document_version_id TEXT NOT NULL,
          |    display_name_snapshot TEXT NOT NULL,
          |    source_range_type TEXT NOT NULL,
          |    source_range_data TEXT NOT NULL,
          |    PRIMARY KEY (message_id, ordinal),
          |    FOREIGN KEY (message_id) REFERENCES chat_message(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // message_id is the primary key, so each message has at most one presentation row, stored
      // together with the schema_version of its document text.
      driver.execute(null, """
          |CREATE TABLE chat_message_presentation (
          |    message_id TEXT NOT NULL PRIMARY KEY,
          |    schema_version INTEGER NOT NULL,
          |    document TEXT NOT NULL,
          |    FOREIGN KEY (message_id) REFERENCES chat_message(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The key (brain_id, thread_id) lets a thread be pinned once per brain; a pin goes away with
      // either the brain or the thread.
      driver.execute(null, """
          |CREATE TABLE chat_pin (
          |    brain_id TEXT NOT NULL,
          |    thread_id TEXT NOT NULL,
          |    pinned_at INTEGER NOT NULL,
          |    PRIMARY KEY (brain_id, thread_id),
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // With message_id as the primary key, a message holds a single feedback row, so giving new
      // feedback has to update or replace that row rather than add another.
      driver.execute(null, """
          |CREATE TABLE chat_message_feedback (
          |    message_id TEXT NOT NULL PRIMARY KEY,
          |    feedback_id TEXT NOT NULL,
          |    rating TEXT NOT NULL,
          |    reason TEXT,
          |    updated_at INTEGER NOT NULL,
          |    FOREIGN KEY (message_id) REFERENCES chat_message(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The key (thread_id, document_id) rejects listing the same document twice for one thread;
      // position orders the filter, and rows cascade from both the thread and the document.
      driver.execute(null, """
          |CREATE TABLE chat_thread_document_filter (
          |    thread_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    PRIMARY KEY (thread_id, document_id),
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Unlike the thread filter, this is keyed by (turn_id, position), and document_id has no
      // foreign key. A turn's filter therefore stays as it was recorded after a document is
      // deleted, and nothing in the schema stops one document from filling two positions.
      driver.execute(null, """
          |CREATE TABLE chat_turn_document_filter (
          |    turn_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    PRIMARY KEY (turn_id, position),
          |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // An ordered list per turn of the document versions and source revisions behind it; only
      // turn_id is a foreign key, so entries outlive the documents they name.
      driver.execute(null, """
          |CREATE TABLE chat_turn_source_manifest (
          |    turn_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    brain_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    document_version_id TEXT NOT NULL,
          |    source_revision_id TEXT NOT NULL,
          |    PRIMARY KEY (turn_id, position),
          |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Ordered choices per turn. document_version_id and source_revision_id are nullable, so a
      // choice can record a reference without pinning a version.
      driver.execute(null, """
          |CREATE TABLE chat_turn_choice_set (
          |    turn_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    choice_id TEXT NOT NULL,
          |    reference_kind TEXT NOT NULL,
          |    reference_id TEXT NOT NULL,
          |    document_version_id TEXT,
          |    source_revision_id TEXT,
          |    alias TEXT NOT NULL,
          |    display_snapshot TEXT NOT NULL,
          |    PRIMARY KEY (turn_id, position),
          |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The composite foreign key matches the citation's primary key (message_id, ordinal).
      // Deleting a message cascades to its citations and from there to these anchors. The
      // five-column key lets one citation hold several anchors, told apart by occurrence, unit and
      // start offset.
      driver.execute(null, """
          |CREATE TABLE chat_message_citation_anchor (
          |    message_id TEXT NOT NULL,
          |    ordinal INTEGER NOT NULL,
          |    occurrence INTEGER NOT NULL,
          |    claim_id TEXT NOT NULL,
          |    source_revision_id TEXT NOT NULL,
          |    unit_id TEXT NOT NULL,
          |    char_start INTEGER NOT NULL,
          |    char_end INTEGER NOT NULL,
          |    handle_version INTEGER NOT NULL,
          |    integrity_hash TEXT NOT NULL,
          |    PRIMARY KEY (message_id, ordinal, occurrence, unit_id, char_start),
          |    FOREIGN KEY (message_id, ordinal) REFERENCES chat_message_citation(message_id, ordinal) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Maps a chunk to its units in order, one unit per (chunk_id, position) slot. Both foreign
      // keys target the text id columns, which are declared UNIQUE on document_chunk and
      // addressable_unit, as SQLite requires of a foreign key target.
      driver.execute(null, """
          |CREATE TABLE chunk_unit (
          |    chunk_id TEXT NOT NULL,
          |    unit_id TEXT NOT NULL,
          |    position INTEGER NOT NULL,
          |    PRIMARY KEY (chunk_id, position),
          |    FOREIGN KEY (chunk_id) REFERENCES document_chunk(id) ON DELETE CASCADE,
          |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // latest_version_id has no foreign key to document_version. Updates that name status,
      // latest_version_id or brain_id fire the semantic_index_mark_document_update trigger, and
      // deleting a document cascades to its versions and to the tables that reference it by
      // document_id.
      driver.execute(null, """
          |CREATE TABLE document (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    brain_id TEXT NOT NULL,
          |    display_name TEXT NOT NULL,
          |    media_type TEXT NOT NULL,
          |    original_extension TEXT,
          |    latest_version_id TEXT,
          |    status TEXT NOT NULL,
          |    failure_code TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The columns after created_at appear in the same order in which the migration steps append
      // them with ALTER TABLE, so a migrated file and a freshly created one share a column order.
      // Many derived tables cascade from a version row.
      driver.execute(null, """
          |CREATE TABLE document_version (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_id TEXT NOT NULL,
          |    content_sha256 TEXT NOT NULL,
          |    file_size_bytes INTEGER NOT NULL,
          |    imported_relative_path TEXT NOT NULL,
          |    extractor_id TEXT NOT NULL,
          |    extractor_version INTEGER NOT NULL,
          |    source_blob_id TEXT,
          |    canonical_text_blob_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    -- Knowledge Layer plan D10: 0 = no derived structure yet (pre-upgrade), 1 = current shape.
          |    structure_version INTEGER NOT NULL DEFAULT 0,
          |    -- Knowledge Layer plan D14/D15: detected language (ISO 639-1) + confidence; PII pipeline state.
          |    language TEXT,
          |    language_confidence REAL,
          |    pii_state TEXT NOT NULL DEFAULT 'PENDING',
          |    pii_detector_version TEXT,
          |    -- SPEC-015 plan P10: portable revision of the derived content; NULL until backfilled.
          |    source_revision_id TEXT,
          |    -- SPEC-064 plan D7: the picked file's last-modified time, read before the copy; import provenance,
          |    -- NULL for web snapshots, older versions and versions synced from another device.
          |    original_modified_at INTEGER,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // One canonical text row per document version, removed with the version.
      driver.execute(null, """
          |CREATE TABLE document_text (
          |    document_version_id TEXT NOT NULL PRIMARY KEY,
          |    canonical_text TEXT NOT NULL,
          |    canonical_blocks TEXT,
          |    character_count INTEGER NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Chunks follow the same pattern as addressable_unit: an AUTOINCREMENT integer key plus a
      // UNIQUE text id. brain_id is the column the semantic_index_mark triggers read to find which
      // brain's counter to bump.
      driver.execute(null, """
          |CREATE TABLE document_chunk (
          |    internal_id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    id TEXT NOT NULL UNIQUE,
          |    brain_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    document_version_id TEXT NOT NULL,
          |    chunk_index INTEGER NOT NULL,
          |    text TEXT NOT NULL,
          |    heading_path TEXT,
          |    start_anchor_type TEXT NOT NULL,
          |    start_anchor_data TEXT NOT NULL,
          |    end_anchor_type TEXT NOT NULL,
          |    end_anchor_data TEXT NOT NULL,
          |    character_count INTEGER NOT NULL,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Candidates per version are numbered by ordinal; the key (document_version_id, ordinal)
      // keeps each number to one row.
      driver.execute(null, """
          |CREATE TABLE document_date_candidate (
          |    document_version_id TEXT NOT NULL,
          |    ordinal INTEGER NOT NULL,
          |    kind TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    precision TEXT NOT NULL,
          |    value_start TEXT NOT NULL,
          |    confidence TEXT NOT NULL,
          |    PRIMARY KEY (document_version_id, ordinal),
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // One user-chosen date per document, with document_id as the primary key; it goes away with
      // the document.
      driver.execute(null, """
          |CREATE TABLE document_user_date (
          |    document_id TEXT NOT NULL PRIMARY KEY,
          |    precision TEXT NOT NULL,
          |    value_start TEXT NOT NULL,
          |    set_at INTEGER NOT NULL,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Each model row records the vector shape (dimensions, normalized, vector_encoding) together
      // with the asset hash; deleting a model removes its chunk vectors through the cascade on
      // chunk_embedding.
      driver.execute(null, """
          |CREATE TABLE embedding_model (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    upstream_model_id TEXT NOT NULL,
          |    model_revision TEXT NOT NULL,
          |    dimensions INTEGER NOT NULL,
          |    normalized INTEGER NOT NULL,
          |    vector_encoding TEXT NOT NULL,
          |    asset_sha256 TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The key (chunk_id, embedding_model_id) allows one vector per chunk per model. Inserts and
      // deletes here fire the two semantic_index_mark embedding triggers.
      driver.execute(null, """
          |CREATE TABLE chunk_embedding (
          |    chunk_id TEXT NOT NULL,
          |    embedding_model_id TEXT NOT NULL,
          |    vector BLOB NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    PRIMARY KEY (chunk_id, embedding_model_id),
          |    FOREIGN KEY (chunk_id) REFERENCES document_chunk(id) ON DELETE CASCADE,
          |    FOREIGN KEY (embedding_model_id) REFERENCES embedding_model(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // A counter per brain that the triggers below increase by one for each embedding insert or
      // delete, chunk delete, watched document update and document delete. No row exists for a
      // brain until the first such change touches it.
      driver.execute(null, """
          |CREATE TABLE semantic_index_mark (
          |    brain_id TEXT NOT NULL PRIMARY KEY,
          |    generation INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One extraction report per document version; page_count is the only nullable count column.
      driver.execute(null, """
          |CREATE TABLE extraction_report (
          |    document_version_id TEXT NOT NULL PRIMARY KEY,
          |    page_count INTEGER,
          |    pages_with_text INTEGER NOT NULL,
          |    pages_empty INTEGER NOT NULL,
          |    pages_failed INTEGER NOT NULL,
          |    pages_images_without_text INTEGER NOT NULL,
          |    unit_count INTEGER NOT NULL,
          |    warnings TEXT NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // One row per (version, capability); generation and ready both start at 0 when they are
      // omitted.
      driver.execute(null, """
          |CREATE TABLE materialization_generation (
          |    document_version_id TEXT NOT NULL,
          |    capability TEXT NOT NULL,
          |    generation INTEGER NOT NULL DEFAULT 0,
          |    ready INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (document_version_id, capability),
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The unique index created further down allows a term only once per brain, whatever its
      // category. Under SQLite's default BINARY collation, 'Term' and 'term' count as different
      // terms.
      driver.execute(null, """
          |CREATE TABLE pii_dictionary_entry (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    brain_id TEXT NOT NULL,
          |    term TEXT NOT NULL,
          |    category TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Spans hold offsets within a unit and are removed with either their version or their unit.
      driver.execute(null, """
          |CREATE TABLE pii_span (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_version_id TEXT NOT NULL,
          |    unit_id TEXT NOT NULL,
          |    start_offset INTEGER NOT NULL,
          |    end_offset INTEGER NOT NULL,
          |    category TEXT NOT NULL,
          |    detector TEXT NOT NULL,
          |    detector_id TEXT NOT NULL,
          |    detector_version TEXT NOT NULL,
          |    confidence REAL NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
          |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // A unique index created further down allows one job per (document_version_id, job_type),
      // and attempts starts at 0. The (status, created_at) index serves lookups by status in
      // creation order.
      driver.execute(null, """
          |CREATE TABLE processing_job (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_version_id TEXT NOT NULL,
          |    job_type TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    processor_version INTEGER NOT NULL,
          |    failure_code TEXT,
          |    created_at INTEGER NOT NULL,
          |    started_at INTEGER,
          |    completed_at INTEGER,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Links a document to where it came from. The (brain_id, original_uri) index is not unique,
      // so the same URI can back several documents in one brain.
      driver.execute(null, """
          |CREATE TABLE source (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    brain_id TEXT NOT NULL,
          |    document_id TEXT NOT NULL,
          |    source_type TEXT NOT NULL,
          |    original_uri TEXT NOT NULL,
          |    display_name TEXT NOT NULL,
          |    added_at INTEGER NOT NULL,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE,
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // range_start and range_end are nullable, so a locator may name a unit without a character
      // range; rows cascade from the version and the unit.
      driver.execute(null, """
          |CREATE TABLE source_locator (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_version_id TEXT NOT NULL,
          |    unit_id TEXT NOT NULL,
          |    locator_type TEXT NOT NULL,
          |    raw_value TEXT NOT NULL,
          |    normalized_value TEXT NOT NULL,
          |    range_start INTEGER,
          |    range_end INTEGER,
          |    confidence REAL NOT NULL,
          |    origin TEXT NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
          |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // unit_id is nullable; when it is set it must name an addressable unit, and the summary is
      // deleted with that unit.
      driver.execute(null, """
          |CREATE TABLE summary (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    document_version_id TEXT NOT NULL,
          |    unit_id TEXT,
          |    level TEXT NOT NULL,
          |    method TEXT NOT NULL,
          |    text TEXT NOT NULL,
          |    source_unit_ids TEXT NOT NULL,
          |    source_hash TEXT NOT NULL,
          |    sentence_count INTEGER NOT NULL,
          |    summarizer_version TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
          |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // CHECK (id = 1) turns this into a single-row table: any other id is rejected, and
      // upsertManifest always targets row 1.
      driver.execute(null, """
          |CREATE TABLE workspace_manifest (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    workspace_id TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    schema_version INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per (entity_type, entity_id), so a later change to the same entity replaces the
      // earlier record rather than queueing a second one; covered starts at 0.
      driver.execute(null, """
          |CREATE TABLE sync_local_change (
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    operation TEXT NOT NULL,
          |    local_revision INTEGER NOT NULL,
          |    covered INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL,
          |    PRIMARY KEY (entity_type, entity_id)
          |)
          """.trimMargin(), 0)
      // One row per entity, holding the hlc_* triple of its last write and a tombstone flag that
      // defaults to 0.
      driver.execute(null, """
          |CREATE TABLE sync_entity_state (
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    hlc_wall_millis INTEGER NOT NULL,
          |    hlc_logical INTEGER NOT NULL,
          |    hlc_device_id TEXT NOT NULL,
          |    tombstone INTEGER NOT NULL DEFAULT 0,
          |    stream_id TEXT,
          |    PRIMARY KEY (entity_type, entity_id)
          |)
          """.trimMargin(), 0)
      // local_seq is AUTOINCREMENT, so SQLite hands out increasing values and never reuses the
      // number of a deleted row. The (status, local_seq) index lets rows in a given status be read
      // in sequence order.
      driver.execute(null, """
          |CREATE TABLE sync_outbox (
          |    local_seq INTEGER PRIMARY KEY AUTOINCREMENT,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    operation TEXT NOT NULL,
          |    stream_kind TEXT NOT NULL,
          |    stream_id TEXT NOT NULL,
          |    resource_version INTEGER NOT NULL,
          |    payload BLOB NOT NULL,
          |    hlc_wall_millis INTEGER NOT NULL,
          |    hlc_logical INTEGER NOT NULL,
          |    status TEXT NOT NULL,
          |    depends_on_blob_ids TEXT,
          |    -- The built wire envelope (ciphertext + signature), persisted on first build so an
          |    -- ambiguous-timeout retry resends BYTE-IDENTICAL bytes. Cleared on EPOCH_STALE to rebuild.
          |    encrypted_envelope TEXT,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Another single-row table, kept to id 1 by its CHECK, holding one last_server_seq value.
      driver.execute(null, """
          |CREATE TABLE sync_cursor (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    last_server_seq INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The key (author_device_id, local_seq) lets each device's sequence number be recorded only
      // once, so inserting the same pair a second time fails on the key.
      driver.execute(null, """
          |CREATE TABLE sync_applied_entry (
          |    author_device_id TEXT NOT NULL,
          |    local_seq INTEGER NOT NULL,
          |    server_seq INTEGER NOT NULL,
          |    PRIMARY KEY (author_device_id, local_seq)
          |)
          """.trimMargin(), 0)
      // Keyed by server_seq, so at most one pending envelope is held for each server sequence
      // number.
      driver.execute(null, """
          |CREATE TABLE sync_pending_envelope (
          |    server_seq INTEGER NOT NULL PRIMARY KEY,
          |    envelope_json TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    received_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One public key per device within a trust scope, keyed by (trust_scope_kind,
      // trust_scope_id, device_id). The same statement is run as migration step 1.
      driver.execute(null, """
          |CREATE TABLE sync_peer_key_pin (
          |    trust_scope_kind TEXT NOT NULL,
          |    trust_scope_id TEXT NOT NULL,
          |    principal_id TEXT NOT NULL,
          |    device_id TEXT NOT NULL,
          |    ed25519_public_key BLOB NOT NULL,
          |    PRIMARY KEY (trust_scope_kind, trust_scope_id, device_id)
          |)
          """.trimMargin(), 0)
      // blob_id alone is the key, so a blob has a single transfer row whatever its direction;
      // attempts starts at 0.
      driver.execute(null, """
          |CREATE TABLE sync_blob_transfer (
          |    blob_id TEXT NOT NULL PRIMARY KEY,
          |    direction TEXT NOT NULL,
          |    state TEXT NOT NULL,
          |    stream_kind TEXT NOT NULL,
          |    stream_id TEXT NOT NULL,
          |    key_epoch INTEGER NOT NULL,
          |    content_role TEXT NOT NULL,
          |    ciphertext_sha256 TEXT,
          |    ciphertext_size INTEGER,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per (scope, epoch). is_current defaults to 0, and wrapped_key is nullable.
      driver.execute(null, """
          |CREATE TABLE sync_keyring_metadata (
          |    scope_kind TEXT NOT NULL,
          |    scope_id TEXT NOT NULL,
          |    epoch INTEGER NOT NULL,
          |    secret_alias TEXT NOT NULL,
          |    is_current INTEGER NOT NULL DEFAULT 0,
          |    wrapped_key BLOB,
          |    PRIMARY KEY (scope_kind, scope_id, epoch)
          |)
          """.trimMargin(), 0)
      // Keeps the losing value of a conflicting field together with the winner's wall time and
      // device.
      driver.execute(null, """
          |CREATE TABLE sync_conflict_copy (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    field TEXT NOT NULL,
          |    losing_value TEXT NOT NULL,
          |    winner_hlc_wall_millis INTEGER NOT NULL,
          |    winner_device_id TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by seq; the actor and target device ids may both be NULL.
      driver.execute(null, """
          |CREATE TABLE sync_security_event_cache (
          |    seq INTEGER NOT NULL PRIMARY KEY,
          |    event_type TEXT NOT NULL,
          |    actor_device_id TEXT,
          |    target_device_id TEXT,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per stream, with both base sequence numbers nullable until set.
      driver.execute(null, """
          |CREATE TABLE sync_snapshot_state (
          |    stream_kind TEXT NOT NULL,
          |    stream_id TEXT NOT NULL,
          |    published_base_server_seq INTEGER,
          |    applied_base_server_seq INTEGER,
          |    PRIMARY KEY (stream_kind, stream_id)
          |)
          """.trimMargin(), 0)
      // One row per brain, removed with the brain; next_after and through_server_seq start at 0.
      driver.execute(null, """
          |CREATE TABLE team_brain_catch_up (
          |    brain_id TEXT NOT NULL PRIMARY KEY,
          |    seen_access_version INTEGER NOT NULL,
          |    caught_up_access_version INTEGER,
          |    next_after INTEGER NOT NULL DEFAULT 0,
          |    through_server_seq INTEGER NOT NULL DEFAULT 0,
          |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Ensures no two units in one document version share a sequence number.
      driver.execute(null, """
          |CREATE UNIQUE INDEX addressable_unit_version_sequence_idx
          |ON addressable_unit(document_version_id, sequence)
          """.trimMargin(), 0)
      // Covers lookups that filter by version, then unit type, then page.
      driver.execute(null, """
          |CREATE INDEX addressable_unit_version_type_page_idx
          |ON addressable_unit(document_version_id, unit_type, page_number)
          """.trimMargin(), 0)
      // Non-unique, so units with identical content can be found by hash.
      driver.execute(null, """
          |CREATE INDEX addressable_unit_hash_idx
          |ON addressable_unit(content_hash)
          """.trimMargin(), 0)
      // Supports finding a unit's children by parent_unit_id.
      driver.execute(null, """
          |CREATE INDEX addressable_unit_parent_idx
          |ON addressable_unit(parent_unit_id)
          """.trimMargin(), 0)
      // An index on a cascading child column lets SQLite find the child rows of a deleted parent
      // without scanning the whole table.
      driver.execute(null, "CREATE INDEX addressable_unit_document_idx ON addressable_unit(document_id)", 0)
      driver.execute(null, "CREATE INDEX auto_sync_folder_brain_idx ON auto_sync_folder(brain_id)", 0)
      driver.execute(null, "CREATE INDEX auto_sync_document_brain_idx ON auto_sync_document(brain_id)", 0)
      driver.execute(null, "CREATE INDEX auto_sync_document_folder_idx ON auto_sync_document(folder_id)", 0)
      // The partial unique index applies only to rows that have a folder: two documents cannot
      // share a (folder, path), while folderless rows, whose path the CHECK keeps NULL as well,
      // are not constrained by it.
      driver.execute(null, """
          |CREATE UNIQUE INDEX auto_sync_document_folder_path_idx
          |ON auto_sync_document(folder_id, relative_path) WHERE folder_id IS NOT NULL
          """.trimMargin(), 0)
      // A descending index for listing brains by most recent update.
      driver.execute(null, """
          |CREATE INDEX brain_updated_idx
          |ON brain(updated_at DESC)
          """.trimMargin(), 0)
      // Groups brains by pinned flag and orders each group by last open time, newest first.
      driver.execute(null, """
          |CREATE INDEX brain_pinned_idx
          |ON brain(is_pinned, last_opened_at DESC)
          """.trimMargin(), 0)
      // id ASC breaks ties between threads updated at the same instant, keeping their order
      // stable.
      driver.execute(null, """
          |CREATE INDEX chat_thread_updated_idx
          |ON chat_thread(updated_at DESC, id ASC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX chat_thread_brain_brain_idx
          |ON chat_thread_brain(brain_id)
          """.trimMargin(), 0)
      // Orders turns within a thread by creation time, then id.
      driver.execute(null, """
          |CREATE INDEX chat_turn_thread_created_idx
          |ON chat_turn(thread_id, created_at ASC, id ASC)
          """.trimMargin(), 0)
      // The same ordering for messages within a thread.
      driver.execute(null, """
          |CREATE INDEX chat_message_thread_created_idx
          |ON chat_message(thread_id, created_at ASC, id ASC)
          """.trimMargin(), 0)
      // Unique on (turn_id, role): a second message with the same role in one turn is rejected.
      driver.execute(null, "CREATE UNIQUE INDEX chat_message_turn_role_idx\nON chat_message(turn_id, role)", 0)
      // Lists a brain's pins by pin time; the index that follows finds the pins of a thread.
      driver.execute(null, "CREATE INDEX chat_pin_brain_idx ON chat_pin(brain_id, pinned_at)", 0)
      driver.execute(null, "CREATE INDEX chat_pin_thread_idx ON chat_pin(thread_id)", 0)
      driver.execute(null, "CREATE INDEX chat_thread_document_filter_document_idx ON chat_thread_document_filter(document_id)", 0)
      driver.execute(null, "CREATE INDEX chunk_unit_unit_idx ON chunk_unit(unit_id)", 0)
      // Lists a brain's documents, most recently updated first.
      driver.execute(null, """
          |CREATE INDEX document_brain_updated_idx
          |ON document(brain_id, updated_at DESC)
          """.trimMargin(), 0)
      // Non-unique, so the same content hash can appear in several versions.
      driver.execute(null, """
          |CREATE INDEX document_version_hash_idx
          |ON document_version(content_sha256)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX document_version_document_idx ON document_version(document_id)", 0)
      // Unique on (document_version_id, chunk_index): each index number appears once per version.
      driver.execute(null, """
          |CREATE UNIQUE INDEX document_chunk_version_index_idx
          |ON document_chunk(document_version_id, chunk_index)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX document_chunk_brain_idx
          |ON document_chunk(brain_id)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX document_chunk_document_idx ON document_chunk(document_id)", 0)
      // Supports finding, or cascading the delete of, every vector of one embedding model.
      driver.execute(null, """
          |CREATE INDEX chunk_embedding_model_idx
          |ON chunk_embedding(embedding_model_id)
          """.trimMargin(), 0)
      // The brain comes from the chunk row. Example: for brain B with no mark row, the first
      // embedding insert adds (B, 0) and the UPDATE raises it to 1; the next insert raises it to
      // 2. If no chunk row matches, the subquery yields NULL, INSERT OR IGNORE skips the NOT NULL
      // violation, and the UPDATE matches nothing, so no counter moves.
      driver.execute(null, """
          |CREATE TRIGGER semantic_index_mark_embedding_insert AFTER INSERT ON chunk_embedding
          |BEGIN
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES ((SELECT brain_id FROM document_chunk WHERE id = new.chunk_id), 0);
          |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = (SELECT brain_id FROM document_chunk WHERE id = new.chunk_id);
          |END
          """.trimMargin(), 0)
      // Same two-step seed-then-increment as the insert trigger, resolving the brain through
      // old.chunk_id.
      driver.execute(null, """
          |CREATE TRIGGER semantic_index_mark_embedding_delete AFTER DELETE ON chunk_embedding
          |BEGIN
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES ((SELECT brain_id FROM document_chunk WHERE id = old.chunk_id), 0);
          |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = (SELECT brain_id FROM document_chunk WHERE id = old.chunk_id);
          |END
          """.trimMargin(), 0)
      // Reads brain_id straight from the deleted chunk row, so no lookup is needed.
      driver.execute(null, """
          |CREATE TRIGGER semantic_index_mark_chunk_delete AFTER DELETE ON document_chunk
          |BEGIN
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
          |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = old.brain_id;
          |END
          """.trimMargin(), 0)
      // Fires whenever status, latest_version_id or brain_id appears in an UPDATE's SET list.
      // Moving a document from brain A to B seeds both rows and adds 1 to each. When the brain is
      // unchanged, IN (A, A) matches a single row, which is incremented once.
      driver.execute(null, """
          |CREATE TRIGGER semantic_index_mark_document_update
          |AFTER UPDATE OF status, latest_version_id, brain_id ON document
          |BEGIN
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (new.brain_id, 0);
          |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id IN (old.brain_id, new.brain_id);
          |END
          """.trimMargin(), 0)
      // Bumps the counter of the deleted document's brain.
      driver.execute(null, """
          |CREATE TRIGGER semantic_index_mark_document_delete AFTER DELETE ON document
          |BEGIN
          |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
          |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = old.brain_id;
          |END
          """.trimMargin(), 0)
      // Enforces one dictionary term per brain.
      driver.execute(null, "CREATE UNIQUE INDEX pii_dictionary_entry_brain_term_idx ON pii_dictionary_entry(brain_id, term)", 0)
      driver.execute(null, "CREATE INDEX pii_span_version_unit_idx ON pii_span(document_version_id, unit_id)", 0)
      driver.execute(null, "CREATE INDEX pii_span_unit_idx ON pii_span(unit_id)", 0)
      // Allows a single job of each type per document version.
      driver.execute(null, """
          |CREATE UNIQUE INDEX processing_job_version_type_idx
          |ON processing_job(document_version_id, job_type)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX processing_job_status_idx
          |ON processing_job(status, created_at)
          """.trimMargin(), 0)
      // Supports finding a document's sources and looking up a URI within a brain.
      driver.execute(null, "CREATE INDEX source_document_idx ON source(document_id)", 0)
      driver.execute(null, "CREATE INDEX source_brain_uri_idx ON source(brain_id, original_uri)", 0)
      driver.execute(null, """
          |CREATE INDEX source_locator_lookup_idx
          |ON source_locator(document_version_id, locator_type, normalized_value)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX source_locator_unit_idx
          |ON source_locator(unit_id)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX summary_version_level_idx ON summary(document_version_id, level)", 0)
      driver.execute(null, "CREATE INDEX summary_unit_idx ON summary(unit_id)", 0)
      // Lets outbox rows in one status be read in local_seq order.
      driver.execute(null, "CREATE INDEX sync_outbox_status_idx ON sync_outbox(status, local_seq)", 0)
      // Full-text index over unit text and locators. The unicode61 tokenizer with
      // remove_diacritics 2 strips accents, so a search for e also matches é. The UNINDEXED
      // columns are stored and returned but never matched. There is no content= option and no
      // trigger in this schema that fills it, so rows must be written here separately from
      // addressable_unit.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE addressable_unit_fts USING fts5(
          |    text,
          |    locators,
          |    brain_id UNINDEXED,
          |    document_id UNINDEXED,
          |    unit_id UNINDEXED,
          |    tokenize = 'unicode61 remove_diacritics 2'
          |)
          """.trimMargin(), 0)
      // The same setup for chunk text and heading paths, carrying brain_id and chunk_id for
      // filtering results.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE document_chunk_fts USING fts5(
          |    text,
          |    heading_path,
          |    brain_id UNINDEXED,
          |    chunk_id UNINDEXED,
          |    tokenize = 'unicode61 remove_diacritics 2'
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block is guarded by oldVersion <= N && newVersion > N and moves the schema from N to
    // N+1, so a call runs the steps in [oldVersion, newVersion) in ascending order. Example: old 9
    // and new 12 run steps 9, 10 and 11. Nothing here opens a transaction, and a failing statement
    // throws out of driver.execute after the earlier statements have already run.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1 to 2: adds the peer key pin table.
      if (oldVersion <= 1L && newVersion > 1L) {
        driver.execute(null, """
            |CREATE TABLE sync_peer_key_pin (
            |    trust_scope_kind TEXT NOT NULL,
            |    trust_scope_id TEXT NOT NULL,
            |    principal_id TEXT NOT NULL,
            |    device_id TEXT NOT NULL,
            |    ed25519_public_key BLOB NOT NULL,
            |    PRIMARY KEY (trust_scope_kind, trust_scope_id, device_id)
            |)
            """.trimMargin(), 0)
      }

      // Step 2 to 3 adds structure_version to existing versions, then the source, unit, locator,
      // extraction report, chunk_unit, unit full-text and processing job tables with their
      // indexes. Each index is created right after its table.
      if (oldVersion <= 2L && newVersion > 2L) {
        // SQLite only lets ADD COLUMN add a NOT NULL column when it has a non-null default; with
        // 0, every existing version reads as structure_version 0.
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN structure_version INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, """
            |CREATE TABLE source (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    brain_id TEXT NOT NULL,
            |    document_id TEXT NOT NULL,
            |    source_type TEXT NOT NULL,
            |    original_uri TEXT NOT NULL,
            |    display_name TEXT NOT NULL,
            |    added_at INTEGER NOT NULL,
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX source_document_idx ON source(document_id)", 0)
        driver.execute(null, "CREATE INDEX source_brain_uri_idx ON source(brain_id, original_uri)", 0)
        driver.execute(null, """
            |CREATE TABLE addressable_unit (
            |    internal_id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    id TEXT NOT NULL UNIQUE,
            |    brain_id TEXT NOT NULL,
            |    document_id TEXT NOT NULL,
            |    document_version_id TEXT NOT NULL,
            |    unit_type TEXT NOT NULL,
            |    unit_subclass TEXT,
            |    sequence INTEGER NOT NULL,
            |    parent_unit_id TEXT,
            |    page_number INTEGER,
            |    level INTEGER,
            |    block_index INTEGER,
            |    text TEXT NOT NULL,
            |    extraction_method TEXT NOT NULL,
            |    has_images INTEGER NOT NULL DEFAULT 0,
            |    char_count INTEGER NOT NULL,
            |    content_hash TEXT NOT NULL,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX addressable_unit_version_sequence_idx
            |ON addressable_unit(document_version_id, sequence)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX addressable_unit_version_type_page_idx
            |ON addressable_unit(document_version_id, unit_type, page_number)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX addressable_unit_hash_idx
            |ON addressable_unit(content_hash)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX addressable_unit_parent_idx
            |ON addressable_unit(parent_unit_id)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE source_locator (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    document_version_id TEXT NOT NULL,
            |    unit_id TEXT NOT NULL,
            |    locator_type TEXT NOT NULL,
            |    raw_value TEXT NOT NULL,
            |    normalized_value TEXT NOT NULL,
            |    range_start INTEGER,
            |    range_end INTEGER,
            |    confidence REAL NOT NULL,
            |    origin TEXT NOT NULL,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
            |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX source_locator_lookup_idx
            |ON source_locator(document_version_id, locator_type, normalized_value)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX source_locator_unit_idx
            |ON source_locator(unit_id)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE extraction_report (
            |    document_version_id TEXT NOT NULL PRIMARY KEY,
            |    page_count INTEGER,
            |    pages_with_text INTEGER NOT NULL,
            |    pages_empty INTEGER NOT NULL,
            |    pages_failed INTEGER NOT NULL,
            |    pages_images_without_text INTEGER NOT NULL,
            |    unit_count INTEGER NOT NULL,
            |    warnings TEXT NOT NULL,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE chunk_unit (
            |    chunk_id TEXT NOT NULL,
            |    unit_id TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    PRIMARY KEY (chunk_id, position),
            |    FOREIGN KEY (chunk_id) REFERENCES document_chunk(id) ON DELETE CASCADE,
            |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX chunk_unit_unit_idx ON chunk_unit(unit_id)", 0)
        driver.execute(null, """
            |CREATE VIRTUAL TABLE addressable_unit_fts USING fts5(
            |    text,
            |    locators,
            |    brain_id UNINDEXED,
            |    document_id UNINDEXED,
            |    unit_id UNINDEXED,
            |    tokenize = 'unicode61 remove_diacritics 2'
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE processing_job (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    document_version_id TEXT NOT NULL,
            |    job_type TEXT NOT NULL,
            |    status TEXT NOT NULL,
            |    attempts INTEGER NOT NULL DEFAULT 0,
            |    processor_version INTEGER NOT NULL,
            |    failure_code TEXT,
            |    created_at INTEGER NOT NULL,
            |    started_at INTEGER,
            |    completed_at INTEGER,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX processing_job_version_type_idx
            |ON processing_job(document_version_id, job_type)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX processing_job_status_idx
            |ON processing_job(status, created_at)
            """.trimMargin(), 0)
      }

      // Step 3 to 4: language and PII columns on document_version, plus the span and dictionary
      // tables.
      if (oldVersion <= 3L && newVersion > 3L) {
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN language TEXT", 0)
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN language_confidence REAL", 0)
        // The default puts every existing version into the PENDING PII state.
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN pii_state TEXT NOT NULL DEFAULT 'PENDING'", 0)
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN pii_detector_version TEXT", 0)
        driver.execute(null, """
            |CREATE TABLE pii_span (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    document_version_id TEXT NOT NULL,
            |    unit_id TEXT NOT NULL,
            |    start_offset INTEGER NOT NULL,
            |    end_offset INTEGER NOT NULL,
            |    category TEXT NOT NULL,
            |    detector TEXT NOT NULL,
            |    detector_id TEXT NOT NULL,
            |    detector_version TEXT NOT NULL,
            |    confidence REAL NOT NULL,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
            |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        // pii_span_unit_idx is not created here; step 6 adds it.
        driver.execute(null, "CREATE INDEX pii_span_version_unit_idx ON pii_span(document_version_id, unit_id)", 0)
        driver.execute(null, """
            |CREATE TABLE pii_dictionary_entry (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    brain_id TEXT NOT NULL,
            |    term TEXT NOT NULL,
            |    category TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE UNIQUE INDEX pii_dictionary_entry_brain_term_idx ON pii_dictionary_entry(brain_id, term)", 0)
      }

      // Step 4 to 5: the summary table. Its unit_id index is created later, in step 6.
      if (oldVersion <= 4L && newVersion > 4L) {
        driver.execute(null, """
            |CREATE TABLE summary (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    document_version_id TEXT NOT NULL,
            |    unit_id TEXT,
            |    level TEXT NOT NULL,
            |    method TEXT NOT NULL,
            |    text TEXT NOT NULL,
            |    source_unit_ids TEXT NOT NULL,
            |    source_hash TEXT NOT NULL,
            |    sentence_count INTEGER NOT NULL,
            |    summarizer_version TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE,
            |    FOREIGN KEY (unit_id) REFERENCES addressable_unit(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX summary_version_level_idx ON summary(document_version_id, level)", 0)
      }

      // Step 5 to 6 adds source_revision_id, which stays NULL on existing versions; the
      // materialization table; scope columns on threads and turns; and the turn filter, manifest,
      // choice-set and citation-anchor tables.
      if (oldVersion <= 5L && newVersion > 5L) {
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN source_revision_id TEXT", 0)
        driver.execute(null, """
            |CREATE TABLE materialization_generation (
            |    document_version_id TEXT NOT NULL,
            |    capability TEXT NOT NULL,
            |    generation INTEGER NOT NULL DEFAULT 0,
            |    ready INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (document_version_id, capability),
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        // Threads that already exist take the BRAIN default.
        driver.execute(null, "ALTER TABLE chat_thread ADD COLUMN scope_kind TEXT NOT NULL DEFAULT 'BRAIN'", 0)
        driver.execute(null, """
            |CREATE TABLE chat_thread_document_filter (
            |    thread_id TEXT NOT NULL,
            |    document_id TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    PRIMARY KEY (thread_id, document_id),
            |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        // Existing turns become BRAIN-scoped; the three columns that follow stay NULL for them.
        driver.execute(null, "ALTER TABLE chat_turn ADD COLUMN scope_kind TEXT NOT NULL DEFAULT 'BRAIN'", 0)
        driver.execute(null, "ALTER TABLE chat_turn ADD COLUMN answer_category TEXT", 0)
        driver.execute(null, "ALTER TABLE chat_turn ADD COLUMN manifest_hash TEXT", 0)
        driver.execute(null, "ALTER TABLE chat_turn ADD COLUMN choice_set_handle TEXT", 0)
        driver.execute(null, """
            |CREATE TABLE chat_turn_document_filter (
            |    turn_id TEXT NOT NULL,
            |    document_id TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    PRIMARY KEY (turn_id, position),
            |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE chat_turn_source_manifest (
            |    turn_id TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    brain_id TEXT NOT NULL,
            |    document_id TEXT NOT NULL,
            |    document_version_id TEXT NOT NULL,
            |    source_revision_id TEXT NOT NULL,
            |    PRIMARY KEY (turn_id, position),
            |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE chat_turn_choice_set (
            |    turn_id TEXT NOT NULL,
            |    position INTEGER NOT NULL,
            |    choice_id TEXT NOT NULL,
            |    reference_kind TEXT NOT NULL,
            |    reference_id TEXT NOT NULL,
            |    document_version_id TEXT,
            |    source_revision_id TEXT,
            |    alias TEXT NOT NULL,
            |    display_snapshot TEXT NOT NULL,
            |    PRIMARY KEY (turn_id, position),
            |    FOREIGN KEY (turn_id) REFERENCES chat_turn(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE chat_message_citation_anchor (
            |    message_id TEXT NOT NULL,
            |    ordinal INTEGER NOT NULL,
            |    occurrence INTEGER NOT NULL,
            |    claim_id TEXT NOT NULL,
            |    source_revision_id TEXT NOT NULL,
            |    unit_id TEXT NOT NULL,
            |    char_start INTEGER NOT NULL,
            |    char_end INTEGER NOT NULL,
            |    handle_version INTEGER NOT NULL,
            |    integrity_hash TEXT NOT NULL,
            |    PRIMARY KEY (message_id, ordinal, occurrence, unit_id, char_start),
            |    FOREIGN KEY (message_id, ordinal) REFERENCES chat_message_citation(message_id, ordinal) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 6 to 7 adds only indexes, under the same names create uses. A file created at version
      // 7 or later never reaches this block, because its oldVersion is already 7 or more; a plain
      // CREATE INDEX would fail on a duplicate name.
      if (oldVersion <= 6L && newVersion > 6L) {
        driver.execute(null, "CREATE INDEX document_version_document_idx ON document_version(document_id)", 0)
        driver.execute(null, "CREATE INDEX document_chunk_document_idx ON document_chunk(document_id)", 0)
        driver.execute(null, "CREATE INDEX addressable_unit_document_idx ON addressable_unit(document_id)", 0)
        driver.execute(null, "CREATE INDEX summary_unit_idx ON summary(unit_id)", 0)
        driver.execute(null, "CREATE INDEX pii_span_unit_idx ON pii_span(unit_id)", 0)
        driver.execute(null, "CREATE INDEX chat_thread_document_filter_document_idx ON chat_thread_document_filter(document_id)", 0)
      }

      // Step 7 to 8: answer_check is nullable, so turns saved before the step read NULL.
      if (oldVersion <= 7L && newVersion > 7L) {
        driver.execute(null, "ALTER TABLE chat_turn ADD COLUMN answer_check TEXT", 0)
      }

      // Step 8 to 9: the chat pin table and its two indexes.
      if (oldVersion <= 8L && newVersion > 8L) {
        driver.execute(null, """
            |CREATE TABLE chat_pin (
            |    brain_id TEXT NOT NULL,
            |    thread_id TEXT NOT NULL,
            |    pinned_at INTEGER NOT NULL,
            |    PRIMARY KEY (brain_id, thread_id),
            |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE,
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX chat_pin_brain_idx ON chat_pin(brain_id, pinned_at)", 0)
        driver.execute(null, "CREATE INDEX chat_pin_thread_idx ON chat_pin(thread_id)", 0)
      }

      // Step 9 to 10: the per-brain catch-up table.
      if (oldVersion <= 9L && newVersion > 9L) {
        driver.execute(null, """
            |CREATE TABLE team_brain_catch_up (
            |    brain_id TEXT NOT NULL PRIMARY KEY,
            |    seen_access_version INTEGER NOT NULL,
            |    caught_up_access_version INTEGER,
            |    next_after INTEGER NOT NULL DEFAULT 0,
            |    through_server_seq INTEGER NOT NULL DEFAULT 0,
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 10 to 11: message presentation storage.
      if (oldVersion <= 10L && newVersion > 10L) {
        driver.execute(null, """
            |CREATE TABLE chat_message_presentation (
            |    message_id TEXT NOT NULL PRIMARY KEY,
            |    schema_version INTEGER NOT NULL,
            |    document TEXT NOT NULL,
            |    FOREIGN KEY (message_id) REFERENCES chat_message(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 11 to 12 adds original_modified_at, NULL for existing versions, and the two date
      // tables.
      if (oldVersion <= 11L && newVersion > 11L) {
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN original_modified_at INTEGER", 0)
        driver.execute(null, """
            |CREATE TABLE document_date_candidate (
            |    document_version_id TEXT NOT NULL,
            |    ordinal INTEGER NOT NULL,
            |    kind TEXT NOT NULL,
            |    source TEXT NOT NULL,
            |    precision TEXT NOT NULL,
            |    value_start TEXT NOT NULL,
            |    confidence TEXT NOT NULL,
            |    PRIMARY KEY (document_version_id, ordinal),
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE document_user_date (
            |    document_id TEXT NOT NULL PRIMARY KEY,
            |    precision TEXT NOT NULL,
            |    value_start TEXT NOT NULL,
            |    set_at INTEGER NOT NULL,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 12 to 13 creates auto_sync_folder before auto_sync_document and auto_sync_ignored,
      // the tables that reference it, then their indexes, including the partial unique (folder,
      // path) index.
      if (oldVersion <= 12L && newVersion > 12L) {
        driver.execute(null, """
            |CREATE TABLE auto_sync_folder (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    brain_id TEXT NOT NULL,
            |    root_path TEXT NOT NULL,
            |    enabled INTEGER NOT NULL DEFAULT 1,
            |    created_at INTEGER NOT NULL,
            |    last_scan_at INTEGER,
            |    last_status TEXT NOT NULL DEFAULT 'NEVER_SCANNED',
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX auto_sync_folder_brain_idx ON auto_sync_folder(brain_id)", 0)
        driver.execute(null, """
            |CREATE TABLE auto_sync_document (
            |    document_id TEXT NOT NULL PRIMARY KEY,
            |    brain_id TEXT NOT NULL,
            |    enabled INTEGER,
            |    folder_id TEXT,
            |    relative_path TEXT,
            |    last_seen_modified_at INTEGER,
            |    last_error_code TEXT,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE,
            |    FOREIGN KEY (brain_id) REFERENCES brain(id) ON DELETE CASCADE,
            |    FOREIGN KEY (folder_id) REFERENCES auto_sync_folder(id),
            |    CHECK ((folder_id IS NULL) = (relative_path IS NULL))
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX auto_sync_document_brain_idx ON auto_sync_document(brain_id)", 0)
        driver.execute(null, "CREATE INDEX auto_sync_document_folder_idx ON auto_sync_document(folder_id)", 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX auto_sync_document_folder_path_idx
            |ON auto_sync_document(folder_id, relative_path) WHERE folder_id IS NOT NULL
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE auto_sync_ignored (
            |    folder_id TEXT NOT NULL,
            |    relative_path TEXT NOT NULL,
            |    sha256 TEXT NOT NULL,
            |    deleted_at INTEGER NOT NULL,
            |    PRIMARY KEY (folder_id, relative_path),
            |    FOREIGN KEY (folder_id) REFERENCES auto_sync_folder(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 13 to 14: one feedback row per message.
      if (oldVersion <= 13L && newVersion > 13L) {
        driver.execute(null, """
            |CREATE TABLE chat_message_feedback (
            |    message_id TEXT NOT NULL PRIMARY KEY,
            |    feedback_id TEXT NOT NULL,
            |    rating TEXT NOT NULL,
            |    reason TEXT,
            |    updated_at INTEGER NOT NULL,
            |    FOREIGN KEY (message_id) REFERENCES chat_message(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }

      // Step 14 to 15 creates the counter table, then the five triggers that write to it. Existing
      // brains get no row here; the first change that fires a trigger seeds their row through
      // INSERT OR IGNORE.
      if (oldVersion <= 14L && newVersion > 14L) {
        driver.execute(null, """
            |CREATE TABLE semantic_index_mark (
            |    brain_id TEXT NOT NULL PRIMARY KEY,
            |    generation INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER semantic_index_mark_embedding_insert AFTER INSERT ON chunk_embedding
            |BEGIN
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES ((SELECT brain_id FROM document_chunk WHERE id = new.chunk_id), 0);
            |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = (SELECT brain_id FROM document_chunk WHERE id = new.chunk_id);
            |END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER semantic_index_mark_embedding_delete AFTER DELETE ON chunk_embedding
            |BEGIN
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES ((SELECT brain_id FROM document_chunk WHERE id = old.chunk_id), 0);
            |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = (SELECT brain_id FROM document_chunk WHERE id = old.chunk_id);
            |END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER semantic_index_mark_chunk_delete AFTER DELETE ON document_chunk
            |BEGIN
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
            |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = old.brain_id;
            |END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER semantic_index_mark_document_update
            |AFTER UPDATE OF status, latest_version_id, brain_id ON document
            |BEGIN
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (new.brain_id, 0);
            |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id IN (old.brain_id, new.brain_id);
            |END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER semantic_index_mark_document_delete AFTER DELETE ON document
            |BEGIN
            |    INSERT OR IGNORE INTO semantic_index_mark(brain_id, generation) VALUES (old.brain_id, 0);
            |    UPDATE semantic_index_mark SET generation = generation + 1 WHERE brain_id = old.brain_id;
            |END
            """.trimMargin(), 0)
      }

      // Reached whether or not any step ran, as when oldVersion already equals newVersion.
      return QueryResult.Unit
    }

    // Example: old 3, new 15, one callback after version 5. The callback passes the filter because
    // 3 <= 5 < 15. migrateInternal(3, 6) runs steps 3, 4 and 5, the callback runs, lastVersion
    // becomes 6, and the final call runs steps 6 through 14.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Migrates up to each callback's version, runs the callback, then finishes the remaining steps.
      var lastVersion = oldVersion
      // Callbacks outside [oldVersion, newVersion) are dropped. sortedBy is stable, so callbacks
      // with the same afterVersion run in the order passed; for the second of those,
      // migrateInternal gets an empty range and runs no step.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion
          }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(
          driver = driver,
          oldVersion = lastVersion,
          newVersion = callback.afterVersion + 1,
        )
        // The callback runs with the schema at afterVersion + 1, after that version's step and
        // before any later one.
        callback.block(driver)
        // The next segment, or the final call, resumes from here, so no step runs twice.
        lastVersion = callback.afterVersion + 1
      }

      // Skipped when the last callback's segment already reached newVersion.
      if (lastVersion < newVersion) {
        migrateInternal(
          driver = driver,
          oldVersion = lastVersion,
          newVersion = newVersion,
        )
      }

      return QueryResult.Unit
    }
  }
}
