package com.dordatro.stubs

import com.dordatro.desktop.app.DordatroEndpoints
import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.network.account.KtorAccountEndpoint
import com.dordatro.desktop.core.network.auth.ProductionTeamAuthConfig
import com.dordatro.desktop.core.network.auth.WorkOsIdentitySession
import com.dordatro.desktop.core.sync.PersonalDeviceRegistrar
import com.dordatro.stubs.controlplane.ControlPlaneStandIn
import io.ktor.client.engine.java.Java
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * The control-plane stand-in on 127.0.0.1 and the program's own clients pointed at it: the HTTP
 * client the program builds (trusting the stand-in's certificate), its sign-in provider with the
 * stand-in xdg-open as the browser, and data folders (a device each).
 */
internal class StandInRig : AutoCloseable {
    val dir: Path = Files.createTempDirectory("stand-in-rig")
    val standIn = ControlPlaneStandIn(stateDirectory = TLS_FOLDER)
    val clock: Clock = Clock.systemUTC()
    val http = createAIHttpClient(engine = Java.create { config { sslContext(standIn.clientSslContext()) } })
    private val previousServerUrl: String? = System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, standIn.url)

    /** The server the program talks to: the Staging build's setting, pointed at the stand-in. */
    val url: String get() = DordatroEndpoints.serverUrl
    private val folders = mutableListOf<DataFolder>()

    /** The sign-in provider the program builds from its auth config, the person at the browser being [email]. */
    fun identity(email: String): IdentitySessionProvider {
        val config = checkNotNull(ProductionTeamAuthConfig.load())
        return WorkOsIdentitySession.create(
            config = config,
            httpClient = http,
            secretStore = MemorySecretStore(),
            logger = QuietLogger,
            clock = clock,
            browser = { target ->
                standIn.browserUser = email
                val browser = ProcessBuilder("stubs/bin/xdg-open", target)
                    .redirectErrorStream(true)
                    .apply { environment()["XDG_OPEN_STAND_IN_LOG"] = dir.resolve("xdg-open.log").toString() }
                    .start()
                check(browser.waitFor(30, TimeUnit.SECONDS) && browser.exitValue() == 0) { browser.inputStream.readBytes().decodeToString() }
            },
        )
    }

    fun accountEndpoint() = KtorAccountEndpoint(http, url, QuietLogger)

    fun accountService(identity: IdentitySessionProvider) =
        PersonalAccountService(identity, { accountEndpoint() }, clock, QuietLogger)

    /** A data folder of the program: its global and workspace databases and its device identity. */
    inner class DataFolder(name: String, val identity: IdentitySessionProvider) {
        val secrets = MemorySecretStore()
        val global = openGlobal(dir.resolve("$name-global.sqlite"), secrets)
        val workspace = openWorkspace(dir.resolve("$name-workspace.sqlite"), WORKSPACE, secrets)
        val identityStore = DeviceIdentityStore(secrets, SqlDelightDeviceIdentityRecords(global.database, clock))
        val account = accountService(identity)
        val registrar = PersonalDeviceRegistrar(
            global.database, WORKSPACE, global.writeLock, Dispatchers.IO, identityStore, secrets, clock, QuietLogger,
            account = accountEndpoint(),
            accountBearer = { checkNotNull(identity.accessToken()) },
        )

        init {
            global.database.workspaceQueries.insertWorkspace(WORKSPACE, clock.instant(), "PERSONAL", "Personal")
            folders += this
        }
    }

    override fun close() {
        folders.forEach { it.workspace.close(); it.global.close() }
        http.close()
        standIn.close()
        if (previousServerUrl == null) System.clearProperty(DordatroEndpoints.SERVER_URL_PROPERTY)
        else System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, previousServerUrl)
    }

    companion object {
        const val WORKSPACE = "ws1"

        /** The stand-in's certificate is made once for all rigs of the run. */
        private val TLS_FOLDER: Path by lazy { Files.createTempDirectory("stand-in-tls") }
    }
}

/** Waits until [condition] holds, polling. */
internal suspend fun <T> eventually(read: () -> T, condition: (T) -> Boolean): T = withTimeout(15_000) {
    while (true) {
        val value = read()
        if (condition(value)) return@withTimeout value
        delay(20)
    }
    @Suppress("UNREACHABLE_CODE")
    error("unreachable")
}
