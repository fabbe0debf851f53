package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.core.database.mapping.InstantColumnAdapter
import com.dordatro.desktop.core.logging.Logger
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
import java.nio.file.Path
import java.util.Properties
import org.sqlite.mc.SQLiteMCSqlCipherConfig

class DatabaseFactory(
    private val databaseFile: Path,
    private val keyProvider: DatabaseKeyProvider,
    private val logger: Logger,
) {
    /**
     * Order matters: the handle is built only after migration has returned without throwing and
     * its connection has closed.
     */
    fun open(): DatabaseHandle {
        val key = keyProvider.getOrCreateKey()
        migrateOnDedicatedConnection(key)
        val driver = openDriver(key, enforceForeignKeys = true)
        return DatabaseHandle(createDatabase(driver), driver)
    }

    private fun migrateOnDedicatedConnection(key: String) {
        // Foreign keys are off so migration steps are not blocked partway; integrity is checked
        // once by verifyForeignKeys before the version is stamped.
        val driver = openDriver(key, enforceForeignKeys = false)
        try {
            verifyReadable(driver)
            migrateIfNeeded(driver)
        } catch (error: DatabaseException) {
            logger.error("database_open_failed", error = error)
            throw error
        } catch (error: Exception) {
            logger.error("database_open_failed", error = error)
            throw DatabaseException(DatabaseError.OpenFailed, error)
        } finally {
            driver.close()
        }
    }

    private fun openDriver(key: String, enforceForeignKeys: Boolean): SqlDriver {
        // These are SQLCipher v4 defaults with the key. busy_timeout makes a locked database wait
        // up to 5000 ms before failing, and WAL lets readers run alongside a writer.
        val config: Properties = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(key).build().toProperties()
        config.setProperty("foreign_keys", if (enforceForeignKeys) "true" else "false")
        config.setProperty("journal_mode", "WAL")
        config.setProperty("busy_timeout", "5000")
        return try {
            PooledSqliteDriver("jdbc:sqlite:${databaseFile.toAbsolutePath()}", config)
        } catch (error: Exception) {
            logger.error("database_open_failed", error = error)
            throw DatabaseException(DatabaseError.OpenFailed, error)
        }
    }

    private fun verifyReadable(driver: SqlDriver) {
        // Reading sqlite_master is the first access that must decrypt a page, so a wrong key or a
        // damaged file throws here.
        driver.executeQuery(null, "SELECT count(*) FROM sqlite_master", { cursor -> QueryResult.Value(cursor.next().value) }, 0).value
    }

    private fun migrateIfNeeded(driver: SqlDriver) {
        val schema = DordatroDatabase.Companion.schema
        val current = driver.executeQuery(null, "PRAGMA user_version", { cursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
        }, 0).value
        // Example with schema.version 4: user_version 0 creates the full schema and stamps 4, 2
        // runs the steps from 2 to 4, 4 does nothing, and 6 is a file from a newer schema and is
        // refused.
        when {
            current == 0L -> {
                schema.create(driver)
                setVersion(driver, schema.version)
                logger.info("database_schema_created", "version" to schema.version)
            }
            current < schema.version -> runMigrations(driver, schema, current)
            current > schema.version -> throw DatabaseException(DatabaseError.MigrationFailed)
        }
    }

    private fun runMigrations(
        driver: SqlDriver,
        schema: SqlSchema<QueryResult.Value<Unit>>,
        current: Long,
    ) {
        // The DordatroDatabase built here only supplies a transaction on the dedicated driver, so
        // a foreign-key violation thrown inside rolls back the steps and leaves user_version
        // unchanged.
        try {
            // Steps, check and version bump commit together or roll back together.
            createDatabase(driver).transaction {
                schema.migrate(driver, current, schema.version)
                verifyForeignKeys(driver)
                setVersion(driver, schema.version)
            }
            logger.info("database_migrated", "from" to current, "to" to schema.version)
        } catch (error: DatabaseException) {
            throw error
        } catch (error: Exception) {
            throw DatabaseException(DatabaseError.MigrationFailed, error)
        }
    }

    private fun setVersion(driver: SqlDriver, version: Long) {
        driver.execute(null, "PRAGMA user_version = $version", 0)
    }

    private fun verifyForeignKeys(driver: SqlDriver) {
        val violations = driver.executeQuery(null, "SELECT count(*) FROM pragma_foreign_key_check", { cursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
        }, 0).value
        if (violations > 0L) {
            logger.error("database_migration_fk_violations", null, "count" to violations)
            throw DatabaseException(DatabaseError.MigrationFailed)
        }
    }

    private fun createDatabase(driver: SqlDriver): DordatroDatabase {
        // Each Adapter gets one InstantColumnAdapter for each timestamp column the generated class
        // declares.
        val workspaceAdapter = Workspace.Adapter(InstantColumnAdapter)
        val brainAdapter = Brain.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter)
        val documentAdapter = Document.Adapter(InstantColumnAdapter, InstantColumnAdapter)
        val documentVersionAdapter = Document_version.Adapter(InstantColumnAdapter)
        val embeddingModelAdapter = Embedding_model.Adapter(InstantColumnAdapter)
        val chunkEmbeddingAdapter = Chunk_embedding.Adapter(InstantColumnAdapter)
        val chatThreadAdapter = Chat_thread.Adapter(InstantColumnAdapter, InstantColumnAdapter)
        val chatTurnAdapter = Chat_turn.Adapter(InstantColumnAdapter, InstantColumnAdapter)
        val chatMessageAdapter = Chat_message.Adapter(InstantColumnAdapter)
        val deviceIdentityAdapter = Device_identity.Adapter(InstantColumnAdapter, InstantColumnAdapter)
        val syncProfileAdapter = Sync_profile.Adapter(InstantColumnAdapter, InstantColumnAdapter)
        val syncLocalChangeAdapter = Sync_local_change.Adapter(InstantColumnAdapter)
        val syncOutboxAdapter = Sync_outbox.Adapter(InstantColumnAdapter)
        val syncPendingEnvelopeAdapter = Sync_pending_envelope.Adapter(InstantColumnAdapter)
        // Adapters are passed by position in the generated invoke's order, which is alphabetical
        // by table name.
        return DordatroDatabase.invoke(
            driver,
            brainAdapter,
            chatMessageAdapter,
            chatThreadAdapter,
            chatTurnAdapter,
            chunkEmbeddingAdapter,
            deviceIdentityAdapter,
            documentAdapter,
            documentVersionAdapter,
            embeddingModelAdapter,
            Sync_blob_transfer.Adapter(InstantColumnAdapter),
            Sync_conflict_copy.Adapter(InstantColumnAdapter),
            syncLocalChangeAdapter,
            syncOutboxAdapter,
            syncPendingEnvelopeAdapter,
            syncProfileAdapter,
            Sync_security_event_cache.Adapter(InstantColumnAdapter),
            workspaceAdapter,
        )
    }
}
