/*
 * Assembles the local model stack. create loads the model catalog and builds a LocalModelResources
 * that can locate an installed llama server engine, start it as a process with a pid file and a
 * log file, and on Windows run a timed warm-up. It then hands those resources to a
 * LocalModelManager. A LocalAIProvider uses that manager as its engine and reaches it through an
 * HTTP client built with no request timeout. The returned object owns the manager and that client
 * and releases both on close, and create returns null when no asset installer is available.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.ai.local.LocalAIProvider
import com.dordatro.desktop.core.ai.local.LocalModelCatalogLoader
import com.dordatro.desktop.core.ai.local.LocalModelEntry
import com.dordatro.desktop.core.ai.local.LocalModelManager
import com.dordatro.desktop.core.ai.local.LocalModelResources
import com.dordatro.desktop.core.ai.local.ModelRecommender
import com.dordatro.desktop.core.ai.local.SystemMemory
import com.dordatro.desktop.core.ai.local.engine.EngineLocator
import com.dordatro.desktop.core.ai.local.engine.EnginePidFile
import com.dordatro.desktop.core.ai.local.engine.LlamaServerArgs
import com.dordatro.desktop.core.ai.local.engine.LlamaServerProcess
import com.dordatro.desktop.core.assets.AssetCatalog
import com.dordatro.desktop.core.assets.AssetPlatform
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.CommandLineProcessMemoryProbe
import com.dordatro.desktop.core.platform.JdkSystemMemoryProbe
import com.dordatro.desktop.core.platform.NativeFilePermissions
import com.dordatro.desktop.core.platform.ProcessBuilderRunner
import com.dordatro.desktop.core.settings.LocalLlmConfig
import com.dordatro.desktop.core.settings.SettingsStore
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The constructor is private so instances come only from create, which builds the HTTP client that
 * is passed in here only so close can release it.
 */
internal class LocalLlmComponents private constructor(
    val manager: LocalModelManager,
    val provider: LocalAIProvider,
    private val httpClient: HttpClient,
    private val config: LocalLlmConfig,
) : AutoCloseable {
    /**
     * Delegates to ModelRecommender with the config captured at creation, so fit is judged against
     * the same settings the manager and provider were built with.
     */
    fun fits(model: LocalModelEntry, memory: SystemMemory): Boolean =
        ModelRecommender.fits(model, memory, config)

    /**
     * Returns the display name of the catalog entry with a matching id; an id not in the manager's
     * models comes back unchanged, e.g. "foo" gives "foo".
     */
    fun modelName(model: String): String = manager.models.firstOrNull { it.id == model }?.displayName ?: model

    /**
     * The manager is closed before the HTTP client, and a failure while closing the client is
     * caught and discarded by runCatching.
     */
    override fun close() {
        manager.close()
        runCatching { httpClient.close() }
    }

    companion object {
        private const val LOCAL_LLM_DIRECTORY: String = "local-llm"
        private const val PID_FILE: String = "engine.pid"
        private const val REPAIRED_ENGINE_DIRECTORY: String = "engine"
        private const val LOGS_DIRECTORY: String = "logs"
        private const val ENGINE_LOG: String = "local-llm-engine.log"
        /**
         * Upper bound passed to processRunner.run for the warm-up invocation of the engine binary.
         */
        private val WARM_UP_TIMEOUT: Duration = Duration.ofSeconds(120)

        fun create(
            config: LocalLlmConfig,
            settingsStore: SettingsStore,
            assets: AssetComponents,
            appDataDirectory: com.dordatro.desktop.core.platform.AppDataDirectory,
            ioDispatcher: CoroutineDispatcher,
            logger: Logger,
        ): LocalLlmComponents? {
            // Without an installer no local assets can be set up, so create returns null before
            // reading the catalog or touching any paths.
            val installer = assets.newInstaller() ?: return null
            // The loader is given local-models.json under the app data directory as an override
            // file.
            val catalog = LocalModelCatalogLoader(
                overrideFile = appDataDirectory.resolve().resolve("local-models.json"),
                logger = logger,
            ).load()
            val platform = AssetCatalog.currentPlatform()
            val engineGroup = AssetCatalog.llamaEngine(platform)
            val store = assets.store
            // The pid file and the repaired engine directory live under resolveLocal(), while the
            // engine log and the catalog override live under resolve().
            val stateDir = appDataDirectory.resolveLocal()
            val processRunner = ProcessBuilderRunner()
            val pidFilePath = stateDir.resolve(LOCAL_LLM_DIRECTORY).resolve(PID_FILE)
            val enginePidFile = EnginePidFile(pidFilePath, logger)
            val engineLog = appDataDirectory.resolve().resolve(LOGS_DIRECTORY).resolve(ENGINE_LOG)
            // On Windows the JDK's bin directory is handed to the engine process as an extra path
            // directory; other platforms pass null.
            val processEnvironmentPath = if (platform == AssetPlatform.WINDOWS) {
                Path.of(System.getProperty("java.home"), "bin")
            } else {
                null
            }
            val resources = LocalModelResources(
                store = store,
                installer = installer,
                engineGroup = engineGroup,
                modelGroup = AssetCatalog::localModel,
                allLocalGroups = AssetCatalog.localAi(platform, catalog),
                locateEngine = {
                    engineGroup?.let { requested ->
                        withContext(ioDispatcher) {
                            // When the platform has no engine group, locateEngine yields null
                            // without searching; otherwise the search runs on the IO dispatcher
                            // over candidate roots from the asset store for that group, with the
                            // repaired engine directory also given to the locator.
                            EngineLocator(
                                EngineLocator.candidates(store.candidateRootsFor(requested)),
                                stateDir.resolve(LOCAL_LLM_DIRECTORY).resolve(REPAIRED_ENGINE_DIRECTORY),
                            ).locate()
                        }
                    }
                },
                engineFactory = { install ->
                    LlamaServerProcess(
                        install = install,
                        config = config,
                        logFile = engineLog,
                        pidFile = enginePidFile,
                        ioDispatcher = ioDispatcher,
                        logger = logger,
                        extraPathDirectory = processEnvironmentPath,
                    )
                },
                pidFile = enginePidFile,
                permissions = NativeFilePermissions.forCurrentOs(processRunner, logger),
                // Only Windows runs the warm-up.
                warmUp = { install ->
                    if (platform == AssetPlatform.WINDOWS) {
                    // A monotonic mark times the run; a thrown failure becomes a null result
                    // through getOrNull, so the log records a null exit code and the warm-up
                    // lambda does not propagate the error.
                    val mark = TimeSource.Monotonic.markNow()
                    val result = runCatching { processRunner.run(LlamaServerArgs.warmUp(install.binary), WARM_UP_TIMEOUT) }.getOrNull()
                    logger.info(
                        "local_llm_engine_warmed",
                        "exit" to result?.exitCode,
                        "ms" to mark.elapsedNow().inWholeMilliseconds,
                    )
                    }
                },
            )
            // The manager gets the JDK memory probe, while the provider below gets the
            // command-line process memory probe.
            val manager = LocalModelManager(
                config = config,
                catalog = catalog,
                settingsStore = settingsStore,
                memoryProbe = JdkSystemMemoryProbe(),
                resources = resources,
                ioDispatcher = ioDispatcher,
                logger = logger,
            )
            // Local generation is not bounded by a request timeout.
            val httpClient = createAIHttpClient(requestTimeoutMillis = Long.MAX_VALUE)
            // The provider takes the manager itself as its engine, so it depends on the manager's
            // engine lifecycle rather than on a process of its own.
            val provider = LocalAIProvider(
                engine = manager,
                config = config,
                memoryProbe = CommandLineProcessMemoryProbe(),
                httpClient = httpClient,
                ioDispatcher = ioDispatcher,
                logger = logger,
            )
            return LocalLlmComponents(manager, provider, httpClient, config)
        }
    }
}
