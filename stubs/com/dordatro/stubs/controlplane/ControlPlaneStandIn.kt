// Stand-in for the product's control plane and its sign-in service, which can't be had here: one
// HTTPS server on 127.0.0.1 (com.sun.net.httpserver, a certificate made at start, see
// StandInTls.kt) with in-memory state. It serves the routes and JSON shapes the program's Ktor*
// clients call: OAuth sign-in with PKCE (AuthRoutes.kt), the personal account, its devices and
// purchases (AccountRoutes.kt), device sessions, sync push/pull, blobs, keys, enrollments and
// snapshots (SyncRoutes.kt), the AI gateway, its catalog, usage and runs (AiRoutes.kt, handing
// chat completions on to the language-model stand-in), help search (HelpRoutes.kt) and the team
// routes (TeamRoutes.kt). It keeps what it is sent and hands it back; it checks the signatures,
// PKCE verifiers and tokens it is given.
//
// It answers unpaid: no trial starts, a purchase stays pending, eligibility says no, the gateway
// refuses as not entitled and a team's entitlement is not active. Only a caller in the same process
// (a test) can mark an account or a team paid, through [ControlPlaneStandIn.markAccountPaid] and
// [ControlPlaneStandIn.markTeamPaid].
//
// Start it with `[port] [state folder] [browser user e-mail]`; see `main` below for the run command.
package com.dordatro.stubs.controlplane

import com.dordatro.stubs.llm.LlmStandIn
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

class ControlPlaneStandIn(
    port: Int = 0,
    stateDirectory: Path = Files.createTempDirectory("control-plane-stand-in"),
    /**
     * Where the gateway hands chat completions on to (a language-model stand-in's server URL);
     * null starts one in this process.
     */
    llmServerUrl: String? = null,
    internal val clock: Clock = Clock.systemUTC(),
    private val log: (String) -> Unit = {},
) : AutoCloseable {
    private val tls = StandInTls(stateDirectory)
    private val ownLlm: LlmStandIn? = if (llmServerUrl == null) LlmStandIn() else null
    internal val llmUrl: String = llmServerUrl ?: ownLlm!!.serverUrl
    internal val tokens = StandInTokens(clock)
    internal val state = StandInState()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The e-mail address the authorize page signs in as (the person at the browser). */
    @Volatile
    var browserUser: String = DEFAULT_BROWSER_USER

    init {
        server.httpsConfigurator = HttpsConfigurator(tls.serverContext())
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "control-plane-stand-in").apply { isDaemon = true } }
        val router = Router()
        authRoutes(router)
        accountRoutes(router)
        syncRoutes(router)
        aiRoutes(router)
        helpRoutes(router)
        teamRoutes(router)
        teamKeyRoutes(router)
        server.createContext("/") { exchange -> router.handle(exchange, log) }
        server.start()
    }

    val port: Int get() = server.address.port

    /** The server URL the program is pointed at (`-Ddordatro.serverUrl=`). */
    val url: String get() = "https://127.0.0.1:$port"

    /** The trust store holding the stand-in's certificate (password [TRUST_STORE_PASSWORD]). */
    val trustStore: Path get() = tls.trustStore

    /** The stand-in's certificate, PEM. */
    val certificate: Path get() = tls.certificatePem

    /** A client TLS context that trusts the stand-in, for a caller that can't use the JVM default. */
    fun clientSslContext(): SSLContext = tls.clientContext()

    /**
     * Marks the personal account of [email] paid on [planCode] (a personal plan of the catalog)
     * until [paidFor] from now, and settles its open purchase intents. Not reachable over HTTP.
     */
    fun markAccountPaid(email: String, planCode: String = "personal-monthly", paidFor: Duration = Duration.ofDays(30)) {
        val plan = CATALOG.first { it.code == planCode && it.scope == "PERSONAL" }
        synchronized(state) {
            val account = state.personalAccount(state.user(email), clock.instant())
            account.paid = PaidPlan(plan, clock.instant().plus(paidFor))
            account.intents.values.filter { it.state == "PENDING" }.forEach { it.state = "PAID" }
        }
    }

    /** Marks the team [organizationId] paid (its entitlement active). Not reachable over HTTP. */
    fun markTeamPaid(organizationId: String, paidFor: Duration = Duration.ofDays(30)) {
        synchronized(state) {
            val team = state.teams[organizationId] ?: error("no team $organizationId")
            team.paidThrough = clock.instant().plus(paidFor)
        }
    }

    internal fun now(): Instant = clock.instant()

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        ownLlm?.close()
    }

    companion object {
        const val TRUST_STORE_PASSWORD: String = StandInTls.PASSWORD
        const val DEFAULT_BROWSER_USER: String = "ada@example.test"
    }
}

/**
 * Starts the stand-in: `[port] [state folder] [browser user e-mail]`. The port defaults to 8443,
 * the folder to target/control-plane-stand-in (the certificate and trust store stay there between
 * starts). It starts its own language-model stand-in for the gateway.
 */
fun main(args: Array<String>) {
    val directory = Path.of(args.getOrNull(1) ?: "target/control-plane-stand-in").toAbsolutePath()
    val standIn = ControlPlaneStandIn(
        port = args.getOrNull(0)?.toIntOrNull() ?: 8443,
        stateDirectory = directory,
        log = { line -> println("[stand-in] $line") },
    )
    args.getOrNull(2)?.let { standIn.browserUser = it }
    println("Control-plane stand-in listening on ${standIn.url} (signs in as ${standIn.browserUser})")
    println("Trust store: ${standIn.trustStore} (password ${ControlPlaneStandIn.TRUST_STORE_PASSWORD})")
    println("Language-model stand-in for the gateway: ${standIn.llmUrl}")
    println("Start the program with:")
    println(
        "  PATH=\"\$PWD/stubs/bin:\$PATH\" MAVEN_OPTS=\"-Djavax.net.ssl.trustStore=${standIn.trustStore} " +
            "-Djavax.net.ssl.trustStorePassword=${ControlPlaneStandIn.TRUST_STORE_PASSWORD}\" " +
            "mvn -B -q exec:java -Ddordatro.serverUrl=${standIn.url}",
    )
    Thread.currentThread().join()
}
