/*
 * Builds the objects that register this device and authenticate it for sync. One KtorSyncClient
 * and one DeviceIdentityStore, backed by the shared global database, are created and handed both
 * to the session provider and to the registrar, so session setup and registration work from the
 * same identity. The registrar also receives the database's write lock and the workspace id
 * string. registrationReader adapts a per-workspace lookup of this access object to
 * PersonalRegistrationReader.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.PersonalRegistrationReader
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.sync.PersonalDeviceRegistrar
import io.ktor.client.HttpClient
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher

// Wires the components used to register this device; the registration
// logic itself lives in [PersonalDeviceRegistrar].
internal class PersonalDeviceAccess(
    val serverUrl: String,
    val identityStore: DeviceIdentityStore,
    val syncClient: KtorSyncClient,
    val sessionProvider: DeviceSessionProvider,
    val registrar: PersonalDeviceRegistrar,
    val accountSignedIn: () -> Boolean,
) {
    /**
     * Delegates straight to the registrar, which holds the registration state.
     */
    suspend fun isRegistered(): Boolean = registrar.isRegistered()
}

/**
 * Environment variable read once per build; resetForeignRegistration is true only when its value
 * is exactly "1", and an unset variable gives false.
 */
private const val RESET_FOREIGN_REGISTRATION_ENV = "DORDATRO_DEV_RESET_PERSONAL_REGISTRATION"

/**
 * Builds the [PersonalDeviceAccess] for the shared global database. The device-identity records live in that shared
 * database.
 */
internal fun buildPersonalDeviceAccess(
    globalHandle: GlobalDatabaseHandle,
    workspaceId: WorkspaceId,
    httpClient: HttpClient,
    serverUrl: String,
    secretStore: SecretStore,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    account: AccountEndpoint? = null,
    accountBearer: (suspend () -> String)? = null,
    machineFingerprint: MachineFingerprint = MachineFingerprint.None,
    accountSignedIn: () -> Boolean = { true },
): PersonalDeviceAccess {
    // The same client instance is exposed as syncClient and given to the session provider.
    val syncClient = KtorSyncClient(httpClient, serverUrl, logger)
    // Identity records are stored through SqlDelight in the global database and stamped with the
    // injected clock; the fingerprint defaults to MachineFingerprint.None.
    val identity = DeviceIdentityStore(
        secretStore = secretStore,
        records = SqlDelightDeviceIdentityRecords(globalHandle.database, clock),
        machineFingerprint = machineFingerprint,
        logger = logger,
    )
    // accountSignedIn goes both to the session provider and onto the access object; its default
    // lambda always reports true.
    return PersonalDeviceAccess(
        serverUrl = serverUrl,
        identityStore = identity,
        syncClient = syncClient,
        sessionProvider = DeviceSessionProvider(syncClient, identity, clock, accountSignedIn = accountSignedIn),
        registrar = PersonalDeviceRegistrar(
            globalDatabase = globalHandle.database,
            workspaceId = workspaceId.value,
            writeLock = globalHandle.writeLock,
            ioDispatcher = ioDispatcher,
            identityStore = identity,
            secretStore = secretStore,
            clock = clock,
            logger = logger,
            account = account,
            accountBearer = accountBearer,
            resetForeignRegistration = System.getenv(RESET_FOREIGN_REGISTRATION_ENV) == "1",
        ),
        accountSignedIn = accountSignedIn,
    )
}

/**
 * Adapts a [PersonalDeviceAccess] lookup to the feature's [PersonalRegistrationReader]. A null access means there's no
 * personal access at all, so the app is unregistered.
 */
internal fun registrationReader(access: suspend (WorkspaceId) -> PersonalDeviceAccess?): PersonalRegistrationReader =
    object : PersonalRegistrationReader {
        // A null lookup result yields false; otherwise the answer comes from that access object's
        // registrar.
        override suspend fun isRegistered(workspaceId: WorkspaceId): Boolean =
            access(workspaceId)?.isRegistered() ?: false
    }
