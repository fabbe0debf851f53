/*
 * Declares the database handle, one object that groups every query set and, through Transacter,
 * lets callers run them inside shared transactions. Callers build it with the companion invoke,
 * passing a SqlDriver plus one column adapter per table that needs type conversion. Schema is used
 * to create or migrate the tables on that same driver.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.elephasdesktop.schema
import com.dordatro.desktop.database.elephasdesktop.newInstance

interface DordatroDatabase : Transacter {
  val brainQueries: BrainQueries

  val chatQueries: ChatQueries

  val deviceQueries: DeviceQueries

  val documentQueries: DocumentQueries

  val documentChunkQueries: DocumentChunkQueries

  val documentChunkFtsQueries: DocumentChunkFtsQueries

  val embeddingQueries: EmbeddingQueries

  val syncQueries: SyncQueries

  val workspaceQueries: WorkspaceQueries

  companion object {
    /**
     * QueryResult.Value<Unit> marks the schema as synchronous, so its create and migrate calls
     * return a plain value when finished rather than a suspending result.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DordatroDatabase::class.schema

    /**
     * Every adapter is passed to newInstance by position, so this argument order must match its
     * parameter list exactly. Each adapter supplies the column conversions for its table; for
     * example, Embedding_model.Adapter maps Instant to Long.
     */
    operator fun invoke(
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
    ): DordatroDatabase = DordatroDatabase::class.newInstance(
      driver,
      brainAdapter,
      chat_messageAdapter,
      chat_threadAdapter,
      chat_turnAdapter,
      chunk_embeddingAdapter,
      device_identityAdapter,
      documentAdapter,
      document_versionAdapter,
      embedding_modelAdapter,
      sync_blob_transferAdapter,
      sync_conflict_copyAdapter,
      sync_local_changeAdapter,
      sync_outboxAdapter,
      sync_pending_envelopeAdapter,
      sync_profileAdapter,
      sync_security_event_cacheAdapter,
      workspaceAdapter,
    )
  }
}
