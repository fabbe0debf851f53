/*
 * Builds AppDependencies over a folder named name under the rig's directory. It uses fixed test
 * parts: an in-memory secret store, QuietLogger, the rig's clock and Dispatchers.IO. The global
 * database, settings, config and workspace databases all live inside that folder, so two different
 * names give two independent devices.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.settings.JsonAppConfigLoader
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.stubs.StandInRig
import io.ktor.client.HttpClient
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers

/**
 * AppDependencies over the data folder [name] under [rig], composed the way AppDependencies.create
 * composes it and signed in through [identity]. The caller closes it.
 */
internal fun dataFolderDependencies(
    rig: StandInRig,
    name: String,
    identity: IdentitySessionProvider,
    ownedTeamAuthHttpClient: HttpClient? = null,
): AppDependencies {
    val folder = Files.createDirectories(rig.dir.resolve(name))
    // One store serves both the global database and the workspace manager, so the keys they create
    // are held together in memory.
    val secrets = MemorySecretStore()
    // The global handle's database and write lock are shared with the workspace repository below.
    val global = openGlobal(folder.resolve("global.sqlite"), secrets)
    return AppDependencies(
        workspaceRepository = SqlDelightWorkspaceRepository(global.database, rig.clock, Dispatchers.IO, QuietLogger, global.writeLock),
        logger = QuietLogger,
        clock = rig.clock,
        secretStore = secrets,
        settingsStore = JsonFileSettingsStore(folder.resolve("settings.json"), Dispatchers.IO, QuietLogger),
        appConfig = JsonAppConfigLoader(folder.resolve("dordatro-config.json"), QuietLogger).load(),
        appDataDirectory = folder,
        globalHandle = global,
        workspaceManager = WorkspaceDatabaseManager(folder.resolve("workspaces"), secrets, rig.clock, QuietLogger),
        ioDispatcher = Dispatchers.IO,
        accountIdentitySession = identity,
        ownedTeamAuthHttpClient = ownedTeamAuthHttpClient,
    )
}
