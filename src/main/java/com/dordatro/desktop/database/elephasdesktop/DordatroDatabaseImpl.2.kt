package com.dordatro.desktop.database.elephasdesktop

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.Brain
import com.dordatro.desktop.database.Chat_message
import com.dordatro.desktop.database.Chat_thread
import com.dordatro.desktop.database.Chat_turn
import com.dordatro.desktop.database.Chunk_embedding
import com.dordatro.desktop.database.Device_identity
import com.dordatro.desktop.database.Document
import com.dordatro.desktop.database.Document_version
import com.dordatro.desktop.database.DordatroDatabase
import com.dordatro.desktop.database.Embedding_model
import com.dordatro.desktop.database.Sync_blob_transfer
import com.dordatro.desktop.database.Sync_conflict_copy
import com.dordatro.desktop.database.Sync_local_change
import com.dordatro.desktop.database.Sync_outbox
import com.dordatro.desktop.database.Sync_pending_envelope
import com.dordatro.desktop.database.Sync_profile
import com.dordatro.desktop.database.Sync_security_event_cache
import com.dordatro.desktop.database.Workspace
import kotlin.reflect.KClass

/**
 * The schema is reached through the interface's KClass, so callers need only DordatroDatabase and
 * never name DordatroDatabaseImpl.
 */
internal val KClass<DordatroDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DordatroDatabaseImpl.Schema

/**
 * Each adapter holds the column conversions for one table and is passed on in this exact order;
 * all of them are required, and none can be left out.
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
