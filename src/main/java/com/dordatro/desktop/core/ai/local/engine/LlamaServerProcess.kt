/*
 * Runs a local llama-server child process and exposes it as an EngineProcess with an OpenAI-style
 * base URL on loopback. start finds a free port, creates a hex bearer key, launches the command
 * from commandFactory with output sent to logFile, writes the pid file, then polls healthProbe
 * until the server answers. It fails with a typed LocalLlmException if the child exits or the
 * timeout passes. process, currentEndpoint and loadMillis are volatile fields shared by start,
 * stop, the cleanup path and a JVM shutdown hook. stop and the failure path both clear the pid
 * file and reset that state.
 */
package com.dordatro.desktop.core.ai.local.engine

import com.dordatro.desktop.core.ai.local.EngineEndpoint
import com.dordatro.desktop.core.ai.local.LocalLlmError
import com.dordatro.desktop.core.ai.local.LocalLlmException
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.LocalLlmConfig
import java.io.IOException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [EngineProcess] backed by a `llama-server` subprocess that this class spawns and owns.
 *
 * Lifecycle: [start] claims a free port, launches the server with a random single-
 * use bearer key, polls its `GET /health` endpoint until ready, and returns. [stop]
 * terminates gracefully and force-kills after a grace period. Liveness comes from
 * [Process.isAlive].
 *
 * Timing, the command and the health probe are constructor parameters.
 */
class LlamaServerProcess(
    private val install: EngineInstall,
    private val config: LocalLlmConfig,
    private val logFile: Path,
    private val pidFile: EnginePidFile,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    /** Directory prepended to the spawned process's `PATH`. */
    private val extraPathDirectory: Path? = null,
    private val commandFactory: (EngineInstall, Path, Int) -> List<String> =
        { engine, modelPath, port -> LlamaServerArgs.build(engine.binary, config, modelPath, port) },
    private val healthProbe: (port: Int) -> Boolean = { port -> httpHealthOk(port) },
    private val startTimeoutMillis: Long = config.engineStartTimeoutSeconds * MILLIS_PER_SECOND,
    private val healthPollMillis: Long = HEALTH_POLL_MILLIS,
) : EngineProcess {

    /** [EngineProcess.pid] — the spawned process's id while it is alive. */
    override val pid: Long?
        get() = process?.takeIf { it.isAlive }?.pid()

    // Set as soon as the child is spawned, before it is healthy, so stop and the shutdown hook can
    // reach a server that is still loading. Reset to null by stop and by cleanupAfterFailure.
    @Volatile
    private var process: Process? = null

    // Published only after a successful health probe, so a non-null value means the server
    // answered at least once.
    @Volatile
    private var currentEndpoint: EngineEndpoint? = null

    // Wall time from just before spawning to the first healthy probe.
    @Volatile
    private var loadMillis: Long? = null

    private val random = SecureRandom()

    init {
        // Kill the server if the JVM exits without a regular stop.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly() })
    }

    /** [EngineProcess.endpoint] — non-null once started. */
    override val endpoint: EngineEndpoint? get() = currentEndpoint

    /** [EngineProcess.lastLoadMillis] — the last cold-start duration. */
    override val lastLoadMillis: Long? get() = loadMillis

    /** [EngineProcess.isAlive] — the spawned process's liveness. */
    override val isAlive: Boolean get() = process?.isAlive ?: false

    // Returns the current endpoint while the process is still alive. A dead process falls through
    // to a fresh spawn on a new port with a new key.
    override suspend fun start(
        modelPath: Path,
        onElapsed: (elapsedSeconds: Long) -> Unit,
    ): EngineEndpoint {
        endpoint?.takeIf { isAlive }?.let { return it }
        return withContext(ioDispatcher) {
            val port = freePort()
            val apiKey = randomKey()
            // The mark is taken before spawning, so loadMillis and the elapsed seconds reported to
            // the caller include process launch time.
            val loadTimer = TimeSource.Monotonic.markNow()
            val child = spawn(modelPath, port, apiKey)
            process = child
            // The pid file is written before the health wait, so it also covers a server that is
            // still loading.
            pidFile.write(child.pid())
            logger.info("local_llm_engine_spawned", "port" to port, "build" to install.build)
            awaitHealthy(child, port, loadTimer, onElapsed)
            loadMillis = loadTimer.elapsedNow().inWholeMilliseconds
            logger.info("local_llm_engine_ready", "loadMs" to lastLoadMillis)
            // The /v1 suffix is part of the base URL. The key returned here is the same one given
            // to the child through its environment.
            EngineEndpoint("http://127.0.0.1:$port/v1", apiKey).also { currentEndpoint = it }
        }
    }

    private fun spawn(modelPath: Path, port: Int, apiKey: String): Process {
        val command = commandFactory(install, modelPath, port)
        Files.createDirectories(logFile.parent)
        val builder = ProcessBuilder(command)
            .directory(install.directory.toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.to(logFile.toFile()))
        // The key goes into the child's environment rather than the argument list built by
        // commandFactory.
        builder.environment()["LLAMA_API_KEY"] = apiKey
        extraPathDirectory?.let { dir ->
            val separator = System.getProperty("path.separator")
            // PATH is matched case-insensitively because on Windows the key is usually "Path".
            // Writing under the found key replaces it instead of adding a second entry. With no
            // PATH at all, the value becomes the directory followed by a trailing separator.
            val path = builder.environment().entries.firstOrNull { it.key.equals("PATH", true) }
            builder.environment()[path?.key ?: "PATH"] = "$dir$separator${path?.value ?: ""}"
        }
        return try {
            builder.start()
        } catch (e: IOException) {
            // Any launch failure, such as a missing binary or an unreadable working directory, is
            // reported as EngineBinaryMissing.
            throw LocalLlmException(LocalLlmError.EngineBinaryMissing, e)
        }
    }

    private suspend fun awaitHealthy(
        child: Process,
        port: Int,
        loadTimer: kotlin.time.TimeSource.Monotonic.ValueTimeMark,
        onElapsed: (Long) -> Unit,
    ) {
        // Starting at -1 makes the first loop report second 0.
        var lastReportedSecond = -1L
        while (true) {
            // The exit check runs before the probe, so a crashed child fails at once instead of
            // waiting for the timeout.
            if (!child.isAlive) {
                val exitCode = child.exitValue()
                cleanupAfterFailure(child)
                logger.warn("local_llm_engine_exited_during_start", "exitCode" to exitCode)
                throw LocalLlmException(LocalLlmError.EngineExited(exitCode))
            }
            // A probe that throws counts as not ready yet.
            if (runCatching { healthProbe(port) }.getOrDefault(false)) return
            val elapsed = loadTimer.elapsedNow().inWholeMilliseconds
            if (elapsed >= startTimeoutMillis) {
                cleanupAfterFailure(child)
                logger.warn("local_llm_engine_start_timeout", "elapsedMs" to elapsed)
                throw LocalLlmException(LocalLlmError.EngineStartTimeout)
            }
            // Reports once per whole second reached. For example, 1750 ms gives second 1, and a
            // poll at 1990 ms reports nothing new. If a poll cycle takes longer than a second,
            // seconds can be skipped.
            val second = elapsed / MILLIS_PER_SECOND
            if (second != lastReportedSecond) {
                lastReportedSecond = second
                onElapsed(second)
            }
            delay(healthPollMillis)
        }
    }

    /** Picks a free port by binding an ephemeral socket and releasing it. */
    private fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

    private fun randomKey(): String {
        val bytes = ByteArray(KEY_BYTES)
        random.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, negatives included, so 24 bytes give a
        // 48-character key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun cleanupAfterFailure(child: Process) {
        // Forcible from the start: on failure there is nothing to shut down gracefully. The wait
        // is capped at the grace period, and state is cleared even if the child lingers.
        child.destroyForcibly()
        child.waitFor(STOP_GRACE_MILLIS, TimeUnit.MILLISECONDS)
        pidFile.clear()
        process = null
        currentEndpoint = null
    }

    // Does nothing if no process was ever started. Otherwise it asks for termination, then
    // force-kills after 3 s, so it can block up to about 6 s on the IO dispatcher.
    override suspend fun stop() {
        val child = process ?: return
        withContext(ioDispatcher) {
            child.destroy()
            if (!child.waitFor(STOP_GRACE_MILLIS, TimeUnit.MILLISECONDS)) {
                child.destroyForcibly()
                child.waitFor(STOP_GRACE_MILLIS, TimeUnit.MILLISECONDS)
            }
            pidFile.clear()
            process = null
            currentEndpoint = null
            logger.info("local_llm_engine_stopped")
        }
    }

    companion object {
        /** Health-check poll interval while the model loads. */
        const val HEALTH_POLL_MILLIS = 250L
        private const val MILLIS_PER_SECOND = 1000L
        private const val STOP_GRACE_MILLIS = 3000L
        private const val KEY_BYTES = 24

        private const val HEALTHY_STATUS = 200

        // Created on first use, then reused for every probe.
        private val healthClient: HttpClient by lazy {
            // The connect timeout and the per-request timeout together bound each probe to a few
            // seconds, so a hung port cannot stall the polling loop indefinitely.
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .build()
        }

        /** Default readiness probe: `GET /health` on loopback; true only on HTTP 200. */
        fun httpHealthOk(port: Int): Boolean = runCatching {
            val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port/health"))
                .timeout(Duration.ofSeconds(2))
                .GET()
                .build()
            // The body is discarded; readiness is decided by the status code alone, and any
            // exception yields false.
            val response = healthClient.send(request, HttpResponse.BodyHandlers.discarding())
            response.statusCode() == HEALTHY_STATUS
        }.getOrDefault(false)
    }
}
