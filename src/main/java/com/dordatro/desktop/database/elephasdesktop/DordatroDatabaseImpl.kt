/*
 * Provides the database object that hands out one query class per table group over a single
 * SqlDriver, together with the schema that builds or upgrades the SQLite tables behind them. The
 * constructor gives the same driver to every query class and to TransacterImpl, so queries and
 * transactions share one connection source. Schema.create builds the version 11 layout in one
 * pass. Schema.migrate instead walks an older database forward through the numbered steps in
 * migrateInternal, stopping after chosen versions to run AfterVersion callbacks. The two extension
 * members at the end are the only way outside code reaches the private class: one returns the
 * schema, the other builds an instance from a driver and the column adapters.
 */
package com.dordatro.desktop.database.elephasdesktop

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.Brain
import com.dordatro.desktop.database.BrainQueries
import com.dordatro.desktop.database.ChatQueries
import com.dordatro.desktop.database.Chat_message
import com.dordatro.desktop.database.Chat_thread
import com.dordatro.desktop.database.Chat_turn
import com.dordatro.desktop.database.Chunk_embedding
import com.dordatro.desktop.database.DeviceQueries
import com.dordatro.desktop.database.Device_identity
import com.dordatro.desktop.database.Document
import com.dordatro.desktop.database.DocumentChunkFtsQueries
import com.dordatro.desktop.database.DocumentChunkQueries
import com.dordatro.desktop.database.DocumentQueries
import com.dordatro.desktop.database.Document_version
import com.dordatro.desktop.database.DordatroDatabase
import com.dordatro.desktop.database.EmbeddingQueries
import com.dordatro.desktop.database.Embedding_model
import com.dordatro.desktop.database.SyncQueries
import com.dordatro.desktop.database.Sync_blob_transfer
import com.dordatro.desktop.database.Sync_conflict_copy
import com.dordatro.desktop.database.Sync_local_change
import com.dordatro.desktop.database.Sync_outbox
import com.dordatro.desktop.database.Sync_pending_envelope
import com.dordatro.desktop.database.Sync_profile
import com.dordatro.desktop.database.Sync_security_event_cache
import com.dordatro.desktop.database.Workspace
import com.dordatro.desktop.database.WorkspaceQueries
import kotlin.reflect.KClass

/**
 * Private, so instances come only from newInstance. Every constructor parameter except driver is
 * an adapter that is passed to whichever query class reads or writes that table. None of these
 * parameters is declared val, so no adapter is kept as a field of the database itself.
 */
private class DordatroDatabaseImpl(
  driver: SqlDriver,
  brainAdapter: Brain.Adapter,
  chat_messageAdapter: Chat_message.Adapter,
  chat_threadAdapter: Chat_thread.Adapter,
  chat_turnAdapter: Chat_turn.Adapter,
  chunk_embeddingAdapter: Chunk_embedding.Adapter,
  device_identityAdapter: Device_identity.Adapter,
  documentAdapter: Document.Adapter,
  document_versionAdapter: Document_version.Adapter,
  embedding_modelAdapter: Embedding_model.Adapter,
  sync_blob_transferAdapter: Sync_blob_transfer.Adapter,
  sync_conflict_copyAdapter: Sync_conflict_copy.Adapter,
  sync_local_changeAdapter: Sync_local_change.Adapter,
  sync_outboxAdapter: Sync_outbox.Adapter,
  sync_pending_envelopeAdapter: Sync_pending_envelope.Adapter,
  sync_profileAdapter: Sync_profile.Adapter,
  sync_security_event_cacheAdapter: Sync_security_event_cache.Adapter,
  workspaceAdapter: Workspace.Adapter,
) : TransacterImpl(driver), DordatroDatabase {
  /**
   * Each query object is created eagerly, once per database instance, and all of them receive the
   * constructor's driver. The brain queries take only the brain adapter.
   */
  override val brainQueries: BrainQueries = BrainQueries(driver, brainAdapter)

  /**
   * Chat queries cover three tables, so they receive the thread, turn and message adapters. They
   * are passed in that order, which differs from the constructor's parameter order, so a changed
   * signature must be matched by position here.
   */
  override val chatQueries: ChatQueries = ChatQueries(driver, chat_threadAdapter,
      chat_turnAdapter, chat_messageAdapter)

  /**
   * Device queries receive only the device_identity adapter, matching the single-row table defined
   * in create.
   */
  override val deviceQueries: DeviceQueries = DeviceQueries(driver, device_identityAdapter)

  /**
   * Document queries span both the document and document_version tables and so take both adapters,
   * document first.
   */
  override val documentQueries: DocumentQueries = DocumentQueries(driver, documentAdapter,
      document_versionAdapter)

  /**
   * Takes only the driver; no adapter is supplied for document_chunk.
   */
  override val documentChunkQueries: DocumentChunkQueries = DocumentChunkQueries(driver)

  /**
   * Works over the FTS5 virtual table defined at the end of create, again with the driver alone
   * and no adapter.
   */
  override val documentChunkFtsQueries: DocumentChunkFtsQueries =
      DocumentChunkFtsQueries(driver)

  /**
   * Embedding queries take the embedding_model adapter first and the chunk_embedding adapter
   * second, covering both tables of the embedding group.
   */
  override val embeddingQueries: EmbeddingQueries = EmbeddingQueries(driver, embedding_modelAdapter,
      chunk_embeddingAdapter)

  /**
   * Seven sync adapters are passed in a fixed order that differs from the constructor's. Several
   * sync tables, such as sync_hlc_state, sync_entity_state, sync_cursor and sync_keyring_metadata,
   * have no adapter anywhere in this constructor.
   */
  override val syncQueries: SyncQueries = SyncQueries(driver, sync_profileAdapter,
      sync_local_changeAdapter, sync_outboxAdapter, sync_pending_envelopeAdapter,
      sync_conflict_copyAdapter, sync_security_event_cacheAdapter, sync_blob_transferAdapter)

  /**
   * Workspace queries use the workspace adapter; its type and display_name columns get defaults in
   * both create and the version 8 migration step.
   */
  override val workspaceQueries: WorkspaceQueries = WorkspaceQueries(driver, workspaceAdapter)

  /**
   * Typed with QueryResult.Value, so create and migrate run synchronously and hand back
   * QueryResult.Unit once every statement has executed.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Eleven pairs with the ten blocks in migrateInternal, one for each start version from 1 to
    // 10, each moving a database from k to k + 1. Create must yield the same tables, columns and
    // indexes that running every step produces, because new and upgraded databases are both
    // treated as this version.
    override val version: Long
      get() = 11

    // Builds a fresh database directly at the current version without calling any migration step,
    // so each table here already has the columns that later steps add with ALTER. Tables come
    // first, then indexes, then the FTS table. Each statement runs with a null identifier and zero
    // bound parameters, and trimMargin strips everything up to each '|' so the SQL starts at
    // column one.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // brain is created before workspace even though it references it. SQLite resolves foreign
      // key targets only when rows are written, so the order of these CREATE TABLE statements does
      // not matter. When foreign key enforcement is on, deleting a workspace cascades to its
      // brains.
      driver.execute(null, """
          |CREATE TABLE brain (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    is_pinned INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    last_opened_at INTEGER,
          |    FOREIGN KEY (workspace_id) REFERENCES workspace(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Unlike brain, the workspace reference here has no ON DELETE clause. While foreign keys are
      // enforced, deleting a workspace that still owns threads is therefore refused instead of
      // cascading.
      driver.execute(null, """
          |CREATE TABLE chat_thread (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
          |)
          """.trimMargin(), 0)
      // Join table linking threads to brains. The composite key allows each brain at most once per
      // thread, position stores their order, and deleting either the thread or the brain removes
      // the link row.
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
      // Turns belong to one thread and are removed with it. completed_at is nullable while status
      // is required, so an unfinished turn carries a status but no completion time.
      driver.execute(null, """
          |CREATE TABLE chat_turn (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    thread_id TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    completed_at INTEGER,
          |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // brain_id has no foreign key, and the brain's display name is copied when the row is
      // written. The scope record therefore survives a brain being deleted or renamed; only
      // deleting the turn removes it.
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
      // A message has two cascading parents, so deleting either its thread or its turn removes it.
      // Together with the unique turn and role index below, each turn holds at most one message
      // per role.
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
      // ordinal numbers the citations within one message. The brain, document and version ids
      // carry no foreign keys and the names are snapshots, so citations remain after their sources
      // are deleted. The source range is kept as a type string plus a text payload.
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
      // CHECK (id = 1) limits this table to one row, the local device identity. An insert with any
      // other id fails the check, and a second insert with id 1 conflicts on the primary key.
      driver.execute(null, """
          |CREATE TABLE device_identity (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    device_id TEXT NOT NULL,
          |    x25519_public_key TEXT NOT NULL,
          |    ed25519_public_key TEXT NOT NULL,
          |    key_alias_version INTEGER NOT NULL DEFAULT 1,
          |    global_state TEXT NOT NULL DEFAULT 'ACTIVE',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // latest_version_id and failure_code are nullable and carry no foreign key, so a document
      // row can exist before any version is recorded. Rows cascade away with their brain.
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
      // source_blob_id and canonical_text_blob_id are nullable because the migration adds them
      // later with ALTER TABLE, which leaves existing rows NULL. A fresh database gets the same
      // nullable columns so both paths match.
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
          |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Keyed by the version id, so each document version has at most one text row, and it is
      // deleted with the version. canonical_blocks is nullable for the same ALTER reason as the
      // blob columns above.
      driver.execute(null, """
          |CREATE TABLE document_text (
          |    document_version_id TEXT NOT NULL PRIMARY KEY,
          |    canonical_text TEXT NOT NULL,
          |    canonical_blocks TEXT,
          |    character_count INTEGER NOT NULL,
          |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // internal_id is the AUTOINCREMENT integer key, while the text id is declared UNIQUE.
      // chunk_embedding's foreign key targets that text id, and SQLite requires a parent key to be
      // a primary key or carry a unique index.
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
      // Each row describes one embedding model by its upstream id, revision, vector size and
      // encoding. normalized is stored as an integer flag because SQLite has no boolean type.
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
      // The composite key allows one vector per chunk per model. Deleting either the chunk or the
      // model cascades to the vector.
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
      // One sync profile per workspace, keyed by workspace_id. authorization_state starts as
      // PENDING when no value is given.
      driver.execute(null, """
          |CREATE TABLE sync_profile (
          |    workspace_id TEXT NOT NULL PRIMARY KEY,
          |    sync_space_id TEXT,
          |    personal_identity_id TEXT,
          |    mode TEXT NOT NULL,
          |    authorization_state TEXT NOT NULL DEFAULT 'PENDING',
          |    recovery_acknowledged_at INTEGER,
          |    updated_at INTEGER NOT NULL,
          |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
          |)
          """.trimMargin(), 0)
      // The key is (entity_type, entity_id) without workspace_id, so an entity has at most one row
      // here whichever workspace it belongs to. covered defaults to 0 for new rows.
      driver.execute(null, """
          |CREATE TABLE sync_local_change (
          |    workspace_id TEXT NOT NULL,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    operation TEXT NOT NULL,
          |    local_revision INTEGER NOT NULL,
          |    covered INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL,
          |    PRIMARY KEY (entity_type, entity_id)
          |)
          """.trimMargin(), 0)
      // Single-row table, enforced by CHECK (id = 1), holding one wall_millis value and one
      // logical counter for the whole database.
      driver.execute(null, """
          |CREATE TABLE sync_hlc_state (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    wall_millis INTEGER NOT NULL,
          |    logical INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Per-entity clock values with the device that wrote them. tombstone defaults to 0, and the
      // key again leaves out workspace_id, so each entity has a single state row.
      driver.execute(null, """
          |CREATE TABLE sync_entity_state (
          |    workspace_id TEXT NOT NULL,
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
      // AUTOINCREMENT makes SQLite hand out local_seq values that only increase and are never
      // reused, even after rows are deleted. Each queued entry therefore keeps a sequence number
      // that no later entry repeats.
      driver.execute(null, """
          |CREATE TABLE sync_outbox (
          |    local_seq INTEGER PRIMARY KEY AUTOINCREMENT,
          |    workspace_id TEXT NOT NULL,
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
          |    -- ambiguous-timeout retry resends BYTE-IDENTICAL bytes — required for the server's
          |    -- (DeviceId, localSeq) exact-byte idempotency. Cleared on EPOCH_STALE to rebuild.
          |    encrypted_envelope TEXT,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One cursor row per workspace, holding the last server sequence number for that workspace.
      driver.execute(null, """
          |CREATE TABLE sync_cursor (
          |    workspace_id TEXT NOT NULL PRIMARY KEY,
          |    last_server_seq INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Records which (author device, local_seq) pairs have been applied in each workspace and the
      // server_seq they arrived with. Because of the composite key, inserting the same triple
      // twice conflicts.
      driver.execute(null, """
          |CREATE TABLE sync_applied_entry (
          |    workspace_id TEXT NOT NULL,
          |    author_device_id TEXT NOT NULL,
          |    local_seq INTEGER NOT NULL,
          |    server_seq INTEGER NOT NULL,
          |    PRIMARY KEY (workspace_id, author_device_id, local_seq)
          |)
          """.trimMargin(), 0)
      // Envelopes held back together with a reason text, stored as JSON. Each one is keyed by its
      // server sequence within the workspace, so a repeated server_seq conflicts.
      driver.execute(null, """
          |CREATE TABLE sync_pending_envelope (
          |    workspace_id TEXT NOT NULL,
          |    server_seq INTEGER NOT NULL,
          |    envelope_json TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    received_at INTEGER NOT NULL,
          |    PRIMARY KEY (workspace_id, server_seq)
          |)
          """.trimMargin(), 0)
      // Stores one ed25519 public key per device within a workspace and trust scope. principal_id
      // is not part of the key, so the same device in the same scope cannot be pinned twice under
      // different principals.
      driver.execute(null, """
          |CREATE TABLE sync_peer_key_pin (
          |    workspace_id TEXT NOT NULL,
          |    trust_scope_kind TEXT NOT NULL,
          |    trust_scope_id TEXT NOT NULL,
          |    principal_id TEXT NOT NULL,
          |    device_id TEXT NOT NULL,
          |    ed25519_public_key BLOB NOT NULL,
          |    PRIMARY KEY (workspace_id, trust_scope_kind, trust_scope_id, device_id)
          |)
          """.trimMargin(), 0)
      // One row per blob id. attempts starts at 0, and the ciphertext hash and size are nullable.
      driver.execute(null, """
          |CREATE TABLE sync_blob_transfer (
          |    blob_id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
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
      // One row per key epoch within a workspace and scope. is_current defaults to 0, and
      // wrapped_key is a nullable BLOB because migration step 7 adds it with ALTER TABLE.
      driver.execute(null, """
          |CREATE TABLE sync_keyring_metadata (
          |    workspace_id TEXT NOT NULL,
          |    scope_kind TEXT NOT NULL,
          |    scope_id TEXT NOT NULL,
          |    epoch INTEGER NOT NULL,
          |    secret_alias TEXT NOT NULL,
          |    is_current INTEGER NOT NULL DEFAULT 0,
          |    wrapped_key BLOB,
          |    PRIMARY KEY (workspace_id, scope_kind, scope_id, epoch)
          |)
          """.trimMargin(), 0)
      // Keeps the losing value of one field for one entity, together with the winner's wall millis
      // and device id.
      driver.execute(null, """
          |CREATE TABLE sync_conflict_copy (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    workspace_id TEXT NOT NULL,
          |    entity_type TEXT NOT NULL,
          |    entity_id TEXT NOT NULL,
          |    field TEXT NOT NULL,
          |    losing_value TEXT NOT NULL,
          |    winner_hlc_wall_millis INTEGER NOT NULL,
          |    winner_device_id TEXT NOT NULL,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Cached events keyed by workspace and seq; the actor and target device ids are both
      // optional.
      driver.execute(null, """
          |CREATE TABLE sync_security_event_cache (
          |    workspace_id TEXT NOT NULL,
          |    seq INTEGER NOT NULL,
          |    event_type TEXT NOT NULL,
          |    actor_device_id TEXT,
          |    target_device_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    PRIMARY KEY (workspace_id, seq)
          |)
          """.trimMargin(), 0)
      // Two nullable server sequence numbers per stream within a workspace, one published and one
      // applied.
      driver.execute(null, """
          |CREATE TABLE sync_snapshot_state (
          |    workspace_id TEXT NOT NULL,
          |    stream_kind TEXT NOT NULL,
          |    stream_id TEXT NOT NULL,
          |    published_base_server_seq INTEGER,
          |    applied_base_server_seq INTEGER,
          |    PRIMARY KEY (workspace_id, stream_kind, stream_id)
          |)
          """.trimMargin(), 0)
      // Defaults of PERSONAL and Personal match the ones used when migration step 8 adds these
      // columns. Fresh and upgraded workspace rows therefore receive the same values when none is
      // supplied.
      driver.execute(null, """
          |CREATE TABLE workspace (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    created_at INTEGER NOT NULL,
          |    type TEXT NOT NULL DEFAULT 'PERSONAL',
          |    display_name TEXT NOT NULL DEFAULT 'Personal'
          |)
          """.trimMargin(), 0)
      // Serves listing a workspace's brains ordered by most recently updated.
      driver.execute(null, """
          |CREATE INDEX brain_workspace_updated_idx
          |ON brain(workspace_id, updated_at DESC)
          """.trimMargin(), 0)
      // Covers listing a workspace's brains split by pin flag, each group ordered by most recently
      // opened.
      driver.execute(null, """
          |CREATE INDEX brain_workspace_pinned_idx
          |ON brain(workspace_id, is_pinned, last_opened_at DESC)
          """.trimMargin(), 0)
      // id ASC follows updated_at DESC so threads with equal update times still come back in a
      // stable order.
      driver.execute(null, """
          |CREATE INDEX chat_thread_workspace_updated_idx
          |ON chat_thread(workspace_id, updated_at DESC, id ASC)
          """.trimMargin(), 0)
      // The primary key of chat_thread_brain starts with thread_id and cannot serve lookups by
      // brain. This index covers finding threads for a brain and the cascade when a brain is
      // deleted.
      driver.execute(null, """
          |CREATE INDEX chat_thread_brain_brain_idx
          |ON chat_thread_brain(brain_id)
          """.trimMargin(), 0)
      // Orders a thread's turns oldest first, with id breaking ties between equal timestamps.
      driver.execute(null, """
          |CREATE INDEX chat_turn_thread_created_idx
          |ON chat_turn(thread_id, created_at ASC, id ASC)
          """.trimMargin(), 0)
      // Orders a thread's messages oldest first, with the same id tie-break as the turn index.
      driver.execute(null, """
          |CREATE INDEX chat_message_thread_created_idx
          |ON chat_message(thread_id, created_at ASC, id ASC)
          """.trimMargin(), 0)
      // Unique on (turn_id, role). A second message with the same role in the same turn fails the
      // insert.
      driver.execute(null, """
          |CREATE UNIQUE INDEX chat_message_turn_role_idx
          |ON chat_message(turn_id, role)
          """.trimMargin(), 0)
      // Lists a brain's documents by most recent update.
      driver.execute(null, """
          |CREATE INDEX document_brain_updated_idx
          |ON document(brain_id, updated_at DESC)
          """.trimMargin(), 0)
      // Not unique, so the same content hash may appear on many versions. The index only speeds up
      // lookup by hash.
      driver.execute(null, """
          |CREATE INDEX document_version_hash_idx
          |ON document_version(content_sha256)
          """.trimMargin(), 0)
      // Unique per version and chunk_index, so a version cannot hold two chunks at the same
      // position.
      driver.execute(null, """
          |CREATE UNIQUE INDEX document_chunk_version_index_idx
          |ON document_chunk(document_version_id, chunk_index)
          """.trimMargin(), 0)
      // Lets chunk lookups filter by brain without scanning the whole table.
      driver.execute(null, """
          |CREATE INDEX document_chunk_brain_idx
          |ON document_chunk(brain_id)
          """.trimMargin(), 0)
      // The chunk_embedding key begins with chunk_id. This index covers lookups by model and the
      // cascade when a model is deleted.
      driver.execute(null, """
          |CREATE INDEX chunk_embedding_model_idx
          |ON chunk_embedding(embedding_model_id)
          """.trimMargin(), 0)
      // Matches queries that filter the outbox by workspace and status and read entries in
      // local_seq order.
      driver.execute(null,
          "CREATE INDEX sync_outbox_workspace_status_idx ON sync_outbox(workspace_id, status, local_seq)",
          0)
      // brain_id and chunk_id are UNINDEXED: they are stored with each row for filtering and for
      // joining back to chunks, but full-text queries do not match them. The unicode61 tokenizer
      // with remove_diacritics 2 folds diacritics so accented and plain letters match. A virtual
      // table has no foreign keys, so nothing in the schema removes its rows when chunks are
      // deleted.
      driver.execute(null, """
          |CREATE VIRTUAL TABLE document_chunk_fts USING fts5(
          |    text,
          |    heading_path,
          |    brain_id UNINDEXED,
          |    chunk_id UNINDEXED,
          |    tokenize = 'unicode61 remove_diacritics 2'
          |)
          """.trimMargin(), 0)
      // Reached only after every statement has run; an error in any of them propagates before this
      // point.
      return QueryResult.Unit
    }

    // Runs each block k whose range covers the move: a block runs when oldVersion <= k and
    // newVersion > k, in ascending k. For example, 3 to 11 runs blocks 3 through 10, while 7 to 7
    // runs none. No block checks what already exists, so re-running a range would hit CREATE TABLE
    // on tables that are already there. No block creates brain or workspace, so the steps assume
    // both already exist.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step from version 1 adds the document pipeline and the FTS table. document_version and
      // document_text start without the blob and block columns, which steps 5 and 6 add, so the
      // end state matches create.
      if (oldVersion <= 1 && newVersion > 1) {
        // Same definition as in create: document rows cascade away with their brain.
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
        driver.execute(null, """
            |CREATE INDEX document_brain_updated_idx
            |ON document(brain_id, updated_at DESC)
            """.trimMargin(), 0)
        // Has no source_blob_id or canonical_text_blob_id yet; step 6 appends both.
        driver.execute(null, """
            |CREATE TABLE document_version (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    document_id TEXT NOT NULL,
            |    content_sha256 TEXT NOT NULL,
            |    file_size_bytes INTEGER NOT NULL,
            |    imported_relative_path TEXT NOT NULL,
            |    extractor_id TEXT NOT NULL,
            |    extractor_version INTEGER NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    FOREIGN KEY (document_id) REFERENCES document(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX document_version_hash_idx
            |ON document_version(content_sha256)
            """.trimMargin(), 0)
        // Has no canonical_blocks yet; step 5 appends it.
        driver.execute(null, """
            |CREATE TABLE document_text (
            |    document_version_id TEXT NOT NULL PRIMARY KEY,
            |    canonical_text TEXT NOT NULL,
            |    character_count INTEGER NOT NULL,
            |    FOREIGN KEY (document_version_id) REFERENCES document_version(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        // Identical to create's chunk table, including the unique text id that chunk_embedding's
        // foreign key needs.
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
        driver.execute(null, """
            |CREATE UNIQUE INDEX document_chunk_version_index_idx
            |ON document_chunk(document_version_id, chunk_index)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX document_chunk_brain_idx
            |ON document_chunk(brain_id)
            """.trimMargin(), 0)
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
        driver.execute(null, """
            |CREATE INDEX chunk_embedding_model_idx
            |ON chunk_embedding(embedding_model_id)
            """.trimMargin(), 0)
        // The FTS table is created once here and never altered by a later step, so its shape
        // equals create's.
        driver.execute(null, """
            |CREATE VIRTUAL TABLE document_chunk_fts USING fts5(
            |    text,
            |    heading_path,
            |    brain_id UNINDEXED,
            |    chunk_id UNINDEXED,
            |    tokenize = 'unicode61 remove_diacritics 2'
            |)
            """.trimMargin(), 0)
      }
      // Step from version 2 adds the chat tables. chat_thread starts without workspace_id and with
      // an index on updated_at alone; step 8 rebuilds both.
      if (oldVersion <= 2 && newVersion > 2) {
        // Shape of chat_thread before step 8: no workspace column and no foreign key.
        driver.execute(null, """
            |CREATE TABLE chat_thread (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    title TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // Named differently from create's thread index; dropping the table in step 8 removes it
        // along with the table.
        driver.execute(null, """
            |CREATE INDEX chat_thread_updated_idx
            |ON chat_thread(updated_at DESC, id ASC)
            """.trimMargin(), 0)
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
        driver.execute(null, """
            |CREATE INDEX chat_thread_brain_brain_idx
            |ON chat_thread_brain(brain_id)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE chat_turn (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    thread_id TEXT NOT NULL,
            |    status TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    completed_at INTEGER,
            |    FOREIGN KEY (thread_id) REFERENCES chat_thread(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX chat_turn_thread_created_idx
            |ON chat_turn(thread_id, created_at ASC, id ASC)
            """.trimMargin(), 0)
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
        driver.execute(null, """
            |CREATE INDEX chat_message_thread_created_idx
            |ON chat_message(thread_id, created_at ASC, id ASC)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX chat_message_turn_role_idx
            |ON chat_message(turn_id, role)
            """.trimMargin(), 0)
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
      }
      // Step from version 3 adds the sync tables in an earlier layout. sync_profile and
      // sync_cursor are single rows, and the other keys carry no workspace_id. Step 9 drops every
      // one of them except sync_hlc_state, which keeps this shape.
      if (oldVersion <= 3 && newVersion > 3) {
        // This earlier profile also holds device id and public key columns, which step 9 moves
        // into a separate device_identity table without copying the values.
        driver.execute(null, """
            |CREATE TABLE sync_profile (
            |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            |    mode TEXT NOT NULL,
            |    personal_identity_id TEXT,
            |    sync_space_id TEXT,
            |    device_id TEXT,
            |    x25519_public_key TEXT,
            |    ed25519_public_key TEXT,
            |    key_alias_version INTEGER NOT NULL DEFAULT 1,
            |    recovery_acknowledged_at INTEGER,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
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
        // The only sync table from this step that step 9 leaves in place, so its definition must
        // stay identical to create's.
        driver.execute(null, """
            |CREATE TABLE sync_hlc_state (
            |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            |    wall_millis INTEGER NOT NULL,
            |    logical INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_entity_state (
            |    entity_type TEXT NOT NULL,
            |    entity_id TEXT NOT NULL,
            |    hlc_wall_millis INTEGER NOT NULL,
            |    hlc_logical INTEGER NOT NULL,
            |    hlc_device_id TEXT NOT NULL,
            |    tombstone INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (entity_type, entity_id)
            |)
            """.trimMargin(), 0)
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
            |    created_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // Index on the earlier outbox; it disappears when step 9 drops the table.
        driver.execute(null,
            "CREATE INDEX sync_outbox_status_idx ON sync_outbox(status, local_seq)", 0)
        driver.execute(null, """
            |CREATE TABLE sync_cursor (
            |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            |    last_server_seq INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_applied_entry (
            |    author_device_id TEXT NOT NULL,
            |    local_seq INTEGER NOT NULL,
            |    server_seq INTEGER NOT NULL,
            |    PRIMARY KEY (author_device_id, local_seq)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_pending_envelope (
            |    server_seq INTEGER NOT NULL PRIMARY KEY,
            |    envelope_json TEXT NOT NULL,
            |    reason TEXT NOT NULL,
            |    received_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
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
        driver.execute(null, """
            |CREATE TABLE sync_keyring_metadata (
            |    scope_kind TEXT NOT NULL,
            |    scope_id TEXT NOT NULL,
            |    epoch INTEGER NOT NULL,
            |    secret_alias TEXT NOT NULL,
            |    is_current INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (scope_kind, scope_id, epoch)
            |)
            """.trimMargin(), 0)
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
        driver.execute(null, """
            |CREATE TABLE sync_security_event_cache (
            |    seq INTEGER NOT NULL PRIMARY KEY,
            |    event_type TEXT NOT NULL,
            |    actor_device_id TEXT,
            |    target_device_id TEXT,
            |    created_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_snapshot_state (
            |    stream_kind TEXT NOT NULL,
            |    stream_id TEXT NOT NULL,
            |    published_base_server_seq INTEGER,
            |    applied_base_server_seq INTEGER,
            |    PRIMARY KEY (stream_kind, stream_id)
            |)
            """.trimMargin(), 0)
      }
      // Step from version 4: adds the nullable envelope column, so existing outbox rows get NULL.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE sync_outbox ADD COLUMN encrypted_envelope TEXT", 0)
      }
      // Step from version 5: existing document_text rows get NULL canonical_blocks.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null,
            "ALTER TABLE document_text ADD COLUMN canonical_blocks TEXT", 0)
      }
      // Step from version 6 adds three nullable columns. Existing versions have no blob ids, and
      // existing entity states have no stream_id.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, "ALTER TABLE document_version ADD COLUMN source_blob_id TEXT", 0)
        driver.execute(null,
            "ALTER TABLE document_version ADD COLUMN canonical_text_blob_id TEXT", 0)
        driver.execute(null, "ALTER TABLE sync_entity_state ADD COLUMN stream_id TEXT", 0)
      }
      // Step from version 7: existing key epochs get a NULL wrapped_key.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, "ALTER TABLE sync_keyring_metadata ADD COLUMN wrapped_key BLOB", 0)
      }
      // Step from version 8. SQLite's ADD COLUMN accepts NOT NULL only together with a non-null
      // default, which fills every existing workspace with PERSONAL and Personal. A NOT NULL
      // foreign key column cannot be added that way, so chat_thread is rebuilt by create, copy,
      // drop and rename.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null,
            "ALTER TABLE workspace ADD COLUMN type TEXT NOT NULL DEFAULT 'PERSONAL'", 0)
        driver.execute(null,
            "ALTER TABLE workspace ADD COLUMN display_name TEXT NOT NULL DEFAULT 'Personal'", 0)
        driver.execute(null, """
            |CREATE TABLE chat_thread_new (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    workspace_id TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL,
            |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
            |)
            """.trimMargin(), 0)
        // Every existing thread is assigned the workspace with the earliest created_at, with id
        // breaking ties. If workspace has no rows the subquery yields NULL, which the NOT NULL
        // column rejects, so this copy succeeds only when a workspace exists or chat_thread is
        // empty.
        driver.execute(null, """
            |INSERT INTO chat_thread_new (id, workspace_id, title, created_at, updated_at)
            |SELECT t.id,
            |       (SELECT w.id FROM workspace w ORDER BY w.created_at ASC, w.id ASC LIMIT 1),
            |       t.title,
            |       t.created_at,
            |       t.updated_at
            |FROM chat_thread t
            """.trimMargin(), 0)
        // Dropping the table also drops chat_thread_updated_idx from step 2. The rename then gives
        // the copy the name that the foreign keys of chat_thread_brain, chat_turn and chat_message
        // refer to.
        driver.execute(null, "DROP TABLE chat_thread", 0)
        driver.execute(null, "ALTER TABLE chat_thread_new RENAME TO chat_thread", 0)
        // Recreated with the same name and columns as create's index, now led by workspace_id.
        driver.execute(null, """
            |CREATE INDEX chat_thread_workspace_updated_idx
            |ON chat_thread(workspace_id, updated_at DESC, id ASC)
            """.trimMargin(), 0)
      }
      // Step from version 9 drops the step 3 sync tables and recreates them with workspace_id in
      // their keys. Rows are not copied, so outbox entries, cursors, applied entries and the
      // device values held in the old sync_profile are discarded. IF EXISTS keeps each drop from
      // failing when a table is absent.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, "DROP TABLE IF EXISTS sync_profile", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_local_change", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_entity_state", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_outbox", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_cursor", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_applied_entry", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_pending_envelope", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_blob_transfer", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_keyring_metadata", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_conflict_copy", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_security_event_cache", 0)
        driver.execute(null, "DROP TABLE IF EXISTS sync_snapshot_state", 0)
        // Device identity now lives in its own single-row table, with global_state defaulting to
        // ACTIVE; it starts empty after this step.
        driver.execute(null, """
            |CREATE TABLE device_identity (
            |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            |    device_id TEXT NOT NULL,
            |    x25519_public_key TEXT NOT NULL,
            |    ed25519_public_key TEXT NOT NULL,
            |    key_alias_version INTEGER NOT NULL DEFAULT 1,
            |    global_state TEXT NOT NULL DEFAULT 'ACTIVE',
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_profile (
            |    workspace_id TEXT NOT NULL PRIMARY KEY,
            |    sync_space_id TEXT,
            |    personal_identity_id TEXT,
            |    mode TEXT NOT NULL,
            |    authorization_state TEXT NOT NULL DEFAULT 'PENDING',
            |    recovery_acknowledged_at INTEGER,
            |    updated_at INTEGER NOT NULL,
            |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_local_change (
            |    workspace_id TEXT NOT NULL,
            |    entity_type TEXT NOT NULL,
            |    entity_id TEXT NOT NULL,
            |    operation TEXT NOT NULL,
            |    local_revision INTEGER NOT NULL,
            |    covered INTEGER NOT NULL DEFAULT 0,
            |    updated_at INTEGER NOT NULL,
            |    PRIMARY KEY (entity_type, entity_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_entity_state (
            |    workspace_id TEXT NOT NULL,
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
        // Recreated with encrypted_envelope already present, since the step 4 column was lost with
        // the dropped table.
        driver.execute(null, """
            |CREATE TABLE sync_outbox (
            |    local_seq INTEGER PRIMARY KEY AUTOINCREMENT,
            |    workspace_id TEXT NOT NULL,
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
            |    encrypted_envelope TEXT,
            |    created_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // Replaces sync_outbox_status_idx, which went away with the dropped table, and adds
        // workspace_id as its leading column.
        driver.execute(null,
            "CREATE INDEX sync_outbox_workspace_status_idx ON sync_outbox(workspace_id, status, local_seq)",
            0)
        driver.execute(null, """
            |CREATE TABLE sync_cursor (
            |    workspace_id TEXT NOT NULL PRIMARY KEY,
            |    last_server_seq INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_applied_entry (
            |    workspace_id TEXT NOT NULL,
            |    author_device_id TEXT NOT NULL,
            |    local_seq INTEGER NOT NULL,
            |    server_seq INTEGER NOT NULL,
            |    PRIMARY KEY (workspace_id, author_device_id, local_seq)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_pending_envelope (
            |    workspace_id TEXT NOT NULL,
            |    server_seq INTEGER NOT NULL,
            |    envelope_json TEXT NOT NULL,
            |    reason TEXT NOT NULL,
            |    received_at INTEGER NOT NULL,
            |    PRIMARY KEY (workspace_id, server_seq)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_blob_transfer (
            |    blob_id TEXT NOT NULL PRIMARY KEY,
            |    workspace_id TEXT NOT NULL,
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
        // Includes wrapped_key directly, since the step 7 column was discarded with the earlier
        // table.
        driver.execute(null, """
            |CREATE TABLE sync_keyring_metadata (
            |    workspace_id TEXT NOT NULL,
            |    scope_kind TEXT NOT NULL,
            |    scope_id TEXT NOT NULL,
            |    epoch INTEGER NOT NULL,
            |    secret_alias TEXT NOT NULL,
            |    is_current INTEGER NOT NULL DEFAULT 0,
            |    wrapped_key BLOB,
            |    PRIMARY KEY (workspace_id, scope_kind, scope_id, epoch)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_conflict_copy (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    workspace_id TEXT NOT NULL,
            |    entity_type TEXT NOT NULL,
            |    entity_id TEXT NOT NULL,
            |    field TEXT NOT NULL,
            |    losing_value TEXT NOT NULL,
            |    winner_hlc_wall_millis INTEGER NOT NULL,
            |    winner_device_id TEXT NOT NULL,
            |    created_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_security_event_cache (
            |    workspace_id TEXT NOT NULL,
            |    seq INTEGER NOT NULL,
            |    event_type TEXT NOT NULL,
            |    actor_device_id TEXT,
            |    target_device_id TEXT,
            |    created_at INTEGER NOT NULL,
            |    PRIMARY KEY (workspace_id, seq)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE sync_snapshot_state (
            |    workspace_id TEXT NOT NULL,
            |    stream_kind TEXT NOT NULL,
            |    stream_id TEXT NOT NULL,
            |    published_base_server_seq INTEGER,
            |    applied_base_server_seq INTEGER,
            |    PRIMARY KEY (workspace_id, stream_kind, stream_id)
            |)
            """.trimMargin(), 0)
      }
      // Step from version 10 adds the peer key pin table, the last table create has that no
      // earlier step adds.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, """
            |CREATE TABLE sync_peer_key_pin (
            |    workspace_id TEXT NOT NULL,
            |    trust_scope_kind TEXT NOT NULL,
            |    trust_scope_id TEXT NOT NULL,
            |    principal_id TEXT NOT NULL,
            |    device_id TEXT NOT NULL,
            |    ed25519_public_key BLOB NOT NULL,
            |    PRIMARY KEY (workspace_id, trust_scope_kind, trust_scope_id, device_id)
            |)
            """.trimMargin(), 0)
      }
      // Returned whether or not any block ran, for example when oldVersion equals newVersion.
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback. For example, from 4 to 11 with one callback after 6, it
    // runs migrateInternal(4, 7), which covers blocks 4 to 6, then the callback, then
    // migrateInternal(7, 11) for blocks 7 to 10. Without callbacks it is a single
    // migrateInternal(oldVersion, newVersion).
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version the database has reached so far; each callback moves it forward.
      var lastVersion = oldVersion
      // Callbacks whose afterVersion lies outside oldVersion to newVersion - 1 are ignored.
      // Sorting runs the remaining ones in version order whatever order they were passed in.
      callbacks.filter { it.afterVersion in oldVersion..(newVersion - 1) }.sortedBy { it.afterVersion
          }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // Runs once the database has the shape of afterVersion + 1. If two callbacks share an
        // afterVersion, the second call is migrateInternal(7, 7), which runs no block, and then
        // its own callback.
        callback.block(driver)
        // Records the version just reached so the next segment, or the final call below, starts
        // there instead of repeating blocks.
        lastVersion = callback.afterVersion + 1
      }
      // Applies any steps after the last callback. If that callback was at newVersion - 1,
      // lastVersion already equals newVersion and nothing more runs.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      // Every segment and callback runs synchronously on the caller's thread before this returns.
      return QueryResult.Unit
    }
  }
}

/**
 * The schema is reached through the interface's KClass, so callers need only DordatroDatabase and
 * never name DordatroDatabaseImpl.
 */
internal val KClass<DordatroDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DordatroDatabaseImpl.Schema

/**
 * Builds the private implementation, passing driver and adapters in the constructor's order, and
 * returns it typed as DordatroDatabase. Because this is an extension on the interface's KClass,
 * callers never name DordatroDatabaseImpl.
 */
internal fun KClass<DordatroDatabase>.newInstance(
  driver: SqlDriver,
  brainAdapter: Brain.Adapter,
  chat_messageAdapter: Chat_message.Adapter,
  chat_threadAdapter: Chat_thread.Adapter,
  chat_turnAdapter: Chat_turn.Adapter,
  chunk_embeddingAdapter: Chunk_embedding.Adapter,
  device_identityAdapter: Device_identity.Adapter,
  documentAdapter: Document.Adapter,
  document_versionAdapter: Document_version.Adapter,
  embedding_modelAdapter: Embedding_model.Adapter,
  sync_blob_transferAdapter: Sync_blob_transfer.Adapter,
  sync_conflict_copyAdapter: Sync_conflict_copy.Adapter,
  sync_local_changeAdapter: Sync_local_change.Adapter,
  sync_outboxAdapter: Sync_outbox.Adapter,
  sync_pending_envelopeAdapter: Sync_pending_envelope.Adapter,
  sync_profileAdapter: Sync_profile.Adapter,
  sync_security_event_cacheAdapter: Sync_security_event_cache.Adapter,
  workspaceAdapter: Workspace.Adapter,
): DordatroDatabase = DordatroDatabaseImpl(driver, brainAdapter, chat_messageAdapter,
    chat_threadAdapter, chat_turnAdapter, chunk_embeddingAdapter, device_identityAdapter,
    documentAdapter, document_versionAdapter, embedding_modelAdapter, sync_blob_transferAdapter,
    sync_conflict_copyAdapter, sync_local_changeAdapter, sync_outboxAdapter,
    sync_pending_envelopeAdapter, sync_profileAdapter, sync_security_event_cacheAdapter,
    workspaceAdapter)
