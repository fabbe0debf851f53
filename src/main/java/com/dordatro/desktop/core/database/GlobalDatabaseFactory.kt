package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.SqlDriver
import com.dordatro.desktop.core.database.mapping.InstantColumnAdapter
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.global.Device_identity
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.Sync_profile
import com.dordatro.desktop.database.global.Team_principal_profile
import com.dordatro.desktop.database.global.Team_workspace_lifecycle
import com.dordatro.desktop.database.global.Workspace
import java.nio.file.Path

/**
 * Opens + migrates the global database and hands back the live [GlobalDatabaseHandle].
 * Construction does no I/O.
 */
internal class GlobalDatabaseFactory(
    private val databasePath: Path,
    private val keyProvider: GlobalDatabaseKeyProvider,
    private val logger: Logger,
) {

    /**
     * Migrate the global database forward, then open a driver on it with foreign keys
     * enforced. A migration or open failure throws [DatabaseException].
     */
    fun open(): GlobalDatabaseHandle {
        // One key serves both opens below; the first call on a new install may create it.
        val key = keyProvider.getOrCreateKey()

        // Migration must come first: it runs with foreign keys off and closes its own driver
        // before the enforcing driver is opened.
        EncryptedSqlite.migrate(databasePath, key, GlobalDatabase.Schema, logger)

        val driver = EncryptedSqlite.openDriver(
            databaseFile = databasePath,
            key = key,
            enforceForeignKeys = true,
            logger = logger,
        )
        return GlobalDatabaseHandle(
            database = createDatabase(driver),
            driver = driver,
        )
    }

    // Every instant-typed column of the global tables is mapped with InstantColumnAdapter.
    private fun createDatabase(driver: SqlDriver): GlobalDatabase = GlobalDatabase(
        driver = driver,
        device_identityAdapter = Device_identity.Adapter(
            InstantColumnAdapter,
            InstantColumnAdapter,
        ),
        sync_profileAdapter = Sync_profile.Adapter(
            InstantColumnAdapter,
            InstantColumnAdapter,
        ),
        team_principal_profileAdapter = Team_principal_profile.Adapter(
            InstantColumnAdapter,
        ),
        team_workspace_lifecycleAdapter = Team_workspace_lifecycle.Adapter(
            InstantColumnAdapter,
        ),
        workspaceAdapter = Workspace.Adapter(
            InstantColumnAdapter,
        ),
    )
}
