/*
 * Opens one workspace's encrypted SQLite database and confirms the file belongs to the expected
 * workspace. open gets or creates the key, migrates the file to WorkspaceDatabase.Schema with that
 * key, and then opens a driver. It wraps the driver in the generated WorkspaceDatabase, with every
 * timestamp column mapped through InstantColumnAdapter. ensureManifest then writes the manifest
 * row on a fresh database, or checks the stored workspace id on an existing one. The driver is
 * closed if that check throws; otherwise ownership passes to the returned WorkspaceDatabaseHandle.
 */
package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.SqlDriver
import com.dordatro.desktop.core.database.mapping.InstantColumnAdapter
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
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
import java.nio.file.Path
import java.time.Clock

/**
 * The file, workspace id, type and key provider are fixed per factory, and the clock only supplies
 * the manifest timestamp. Each open call repeats migration and opens a new driver.
 */
internal class WorkspaceDatabaseFactory(
    private val databaseFile: Path,
    private val workspaceId: WorkspaceId,
    private val type: String,
    private val keyProvider: WorkspaceDatabaseKeyProvider,
    private val clock: Clock,
    private val logger: Logger,
) {
    fun open(): WorkspaceDatabaseHandle {
        // The same key is passed to both migrate and openDriver. A failure here or in migrate
        // propagates before any driver exists, so nothing needs closing.
        val key = keyProvider.getOrCreateKey()
        EncryptedSqlite.migrate(databaseFile, key, WorkspaceDatabase.Schema, logger)
        val driver = EncryptedSqlite.openDriver(databaseFile, key, true, logger)
        val database = createDatabase(driver)
        // The catch takes any Throwable, so the driver is closed whatever the manifest step
        // throws, and then the original error is rethrown unchanged.
        try {
            ensureManifest(database)
        } catch (error: Throwable) {
            driver.close()
            throw error
        }
        return WorkspaceDatabaseHandle(
            workspaceId = workspaceId,
            database = database,
            driver = driver,
        )
    }

    /**
     * The manifest is written only when no row exists. An existing row is not rewritten here, so
     * its type, schema version and timestamp keep their first values, and only its workspace id is
     * compared.
     */
    private fun ensureManifest(database: WorkspaceDatabase) {
        val workspaceManifestQueries = database.workspaceManifestQueries
        // executeAsOneOrNull returns null when the manifest table is empty, and throws if it holds
        // more than one row.
        val existing = workspaceManifestQueries.selectManifest().executeAsOneOrNull()
        if (existing == null) {
            // Records this factory's workspace id and type, the schema version the file was just
            // migrated to, and the current instant from the injected clock.
            workspaceManifestQueries.upsertManifest(
                workspaceId.value,
                type,
                WorkspaceDatabase.Schema.version,
                clock.instant(),
            )
            return
        }
        // For example, a file whose manifest names workspace "A", opened by a factory for "B", is
        // refused with OpenFailed, and open then closes the driver before rethrowing.
        if (existing.workspace_id != workspaceId.value) {
            // Only a fixed event name is logged, with null as the second argument, so neither
            // workspace id appears in the log.
            logger.error("workspace_database_identity_mismatch", null)
            throw DatabaseException(DatabaseError.OpenFailed)
        }
    }

    // Every timestamp column is mapped through InstantColumnAdapter.
    private fun createDatabase(driver: SqlDriver): WorkspaceDatabase = WorkspaceDatabase(
        driver,
        Auto_sync_document.Adapter(InstantColumnAdapter),
        Auto_sync_folder.Adapter(InstantColumnAdapter, InstantColumnAdapter),
        Auto_sync_ignored.Adapter(InstantColumnAdapter),
        Brain.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter),
        Chat_message.Adapter(InstantColumnAdapter),
        Chat_message_feedback.Adapter(InstantColumnAdapter),
        Chat_pin.Adapter(InstantColumnAdapter),
        Chat_thread.Adapter(InstantColumnAdapter, InstantColumnAdapter),
        Chat_turn.Adapter(InstantColumnAdapter, InstantColumnAdapter),
        Chunk_embedding.Adapter(InstantColumnAdapter),
        Document.Adapter(InstantColumnAdapter, InstantColumnAdapter),
        Document_user_date.Adapter(InstantColumnAdapter),
        Document_version.Adapter(InstantColumnAdapter, InstantColumnAdapter),
        Embedding_model.Adapter(InstantColumnAdapter),
        Pii_dictionary_entry.Adapter(InstantColumnAdapter),
        Processing_job.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter),
        Source.Adapter(InstantColumnAdapter),
        Sync_blob_transfer.Adapter(InstantColumnAdapter),
        Sync_conflict_copy.Adapter(InstantColumnAdapter),
        Sync_local_change.Adapter(InstantColumnAdapter),
        Sync_outbox.Adapter(InstantColumnAdapter),
        Sync_pending_envelope.Adapter(InstantColumnAdapter),
        Sync_security_event_cache.Adapter(InstantColumnAdapter),
        Workspace_manifest.Adapter(InstantColumnAdapter),
    )
}
