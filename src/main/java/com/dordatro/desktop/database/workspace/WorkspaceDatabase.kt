/*
 * Describes the workspace database as a Transacter that exposes one query object per area of the
 * data, all built from the single driver passed at creation. A caller gets an instance from the
 * companion invoke by passing the driver and one Adapter for each table that has custom-typed
 * columns. The caller then reaches queries through the properties. Several calls can be grouped
 * into one transaction using the inherited Transacter methods.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.workspace.elephasdesktop.newInstance
import com.dordatro.desktop.database.workspace.elephasdesktop.schema

/**
 * Because it extends Transacter, transaction and transactionWithResult are available, so calls
 * made through different query properties can commit or roll back together.
 */
public interface WorkspaceDatabase : Transacter {
  public val addressableUnitQueries: AddressableUnitQueries

  public val addressableUnitFtsQueries: AddressableUnitFtsQueries

  public val chunkUnitQueries: ChunkUnitQueries

  public val autoSyncQueries: AutoSyncQueries

  public val brainQueries: BrainQueries

  public val sourceQueries: SourceQueries

  public val sourceLocatorQueries: SourceLocatorQueries

  public val documentQueries: DocumentQueries

  public val documentDateQueries: DocumentDateQueries

  public val documentChunkQueries: DocumentChunkQueries

  public val documentChunkFtsQueries: DocumentChunkFtsQueries

  public val chatQueries: ChatQueries

  public val embeddingQueries: EmbeddingQueries

  public val summaryQueries: SummaryQueries

  public val piiSpanQueries: PiiSpanQueries

  public val extractionReportQueries: ExtractionReportQueries

  public val processingJobQueries: ProcessingJobQueries

  public val workspaceManifestQueries: WorkspaceManifestQueries

  public val workspaceSyncQueries: WorkspaceSyncQueries

  public val chatScopeQueries: ChatScopeQueries

  public val piiDictionaryQueries: PiiDictionaryQueries

  public val materializationGenerationQueries: MaterializationGenerationQueries

  /**
   * Lets callers write WorkspaceDatabase.Schema and WorkspaceDatabase(driver, ...) directly on the
   * interface name, without needing an implementing class.
   */
  public companion object {
    /**
     * A getter, so each read delegates again to the schema extension on the class. The
     * QueryResult.Value type means its create and migrate steps run synchronously rather than
     * returning async results.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = WorkspaceDatabase::class.schema

    /**
     * Builds the database by handing the driver and every adapter, in this exact order, to the
     * newInstance extension. Because all arguments are passed by position, adding or reordering an
     * adapter here must match newInstance's parameter list. Each adapter belongs to a row class
     * with custom-typed columns; for example, Sync_security_event_cache.Adapter converts
     * created_at between Instant and Long.
     */
    public operator fun invoke(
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
    ): WorkspaceDatabase = WorkspaceDatabase::class.newInstance(driver, auto_sync_documentAdapter,
        auto_sync_folderAdapter, auto_sync_ignoredAdapter, brainAdapter, chat_messageAdapter,
        chat_message_feedbackAdapter, chat_pinAdapter, chat_threadAdapter, chat_turnAdapter,
        chunk_embeddingAdapter, documentAdapter, document_user_dateAdapter, document_versionAdapter,
        embedding_modelAdapter, pii_dictionary_entryAdapter, processing_jobAdapter, sourceAdapter,
        sync_blob_transferAdapter, sync_conflict_copyAdapter, sync_local_changeAdapter,
        sync_outboxAdapter, sync_pending_envelopeAdapter, sync_security_event_cacheAdapter,
        workspace_manifestAdapter)
  }
}
