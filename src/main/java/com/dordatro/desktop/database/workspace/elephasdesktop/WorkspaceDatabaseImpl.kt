package com.dordatro.desktop.database.workspace.elephasdesktop

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dordatro.desktop.database.workspace.Auto_sync_document
import com.dordatro.desktop.database.workspace.Auto_sync_folder
import com.dordatro.desktop.database.workspace.Auto_sync_ignored
import com.dordatro.desktop.database.workspace.Brain
import com.dordatro.desktop.database.workspace.Chat_message
import com.dordatro.desktop.database.workspace.Chat_message_feedback
import com.dordatro.desktop.database.workspace.Chat_pin
import com.dordatro.desktop.database.workspace.Chat_thread
import com.dordatro.desktop.database.workspace.Chat_turn
import com.dordatro.desktop.database.workspace.Chunk_embedding
import com.dordatro.desktop.database.workspace.Document
import com.dordatro.desktop.database.workspace.Document_user_date
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.Embedding_model
import com.dordatro.desktop.database.workspace.Pii_dictionary_entry
import com.dordatro.desktop.database.workspace.Processing_job
import com.dordatro.desktop.database.workspace.Source
import com.dordatro.desktop.database.workspace.Sync_blob_transfer
import com.dordatro.desktop.database.workspace.Sync_conflict_copy
import com.dordatro.desktop.database.workspace.Sync_local_change
import com.dordatro.desktop.database.workspace.Sync_outbox
import com.dordatro.desktop.database.workspace.Sync_pending_envelope
import com.dordatro.desktop.database.workspace.Sync_security_event_cache
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.Workspace_manifest

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as WorkspaceDatabase::class.schema. The result type is
 * QueryResult.Value, so schema create and migrate calls complete synchronously and return a value
 * directly rather than a suspended result.
 */
internal val KClass<WorkspaceDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WorkspaceDatabaseImpl.Schema

/**
 * Builds the database from one driver plus one adapter per table model that declares an Adapter.
 * Each adapter has its own nested type, so passing them in the wrong position fails to compile
 * instead of silently swapping tables. The constructor call must receive every adapter in exactly
 * this order. Adding a table with a new Adapter means adding a parameter here and to the
 * constructor call together. Being internal, it can only be called from inside this module.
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
