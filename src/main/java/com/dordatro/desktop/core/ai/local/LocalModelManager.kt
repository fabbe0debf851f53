package com.dordatro.desktop.core.ai.local

import com.dordatro.desktop.core.ai.local.engine.EngineInstall
import com.dordatro.desktop.core.ai.local.engine.EngineProcess
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.SystemMemoryProbe
import com.dordatro.desktop.core.settings.LocalLlmConfig
import com.dordatro.desktop.core.settings.SettingsStore
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The lifecycle owner for the bundled local model and its engine.
 *
 * The route, not this class, decides whether Local is used; this class only reports whether a
 * sensible model on this device can be had.
 *
 * Thread-safety
 * - [engineMutex] serialises engine starts and stops.
 * - [generationLock] serialises generation turns; [setUpAgain] and [disableLocal] take it before
 *   stopping the engine.
 */
class LocalModelManager(
    private val config: LocalLlmConfig,
    private val catalog: LocalModelCatalog,
    private val settingsStore: SettingsStore,
    private val memoryProbe: SystemMemoryProbe,
    private val resources: LocalModelResources,
    private val ioDispatcher: CoroutineDispatcher,
    internal val logger: Logger,
) : LocalEngineAccess, AutoCloseable {

    /**
     * With SupervisorJob, a failed download or engine start does not cancel sibling jobs. The
     * handler logs only the error's class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + ioDispatcher + CoroutineExceptionHandler { _, error ->
            logger.warn("local_llm_unhandled_error", "error" to error.javaClass.simpleName)
        },
    )
    private val engineMutex = Mutex()
    override val generationLock: Mutex = Mutex()

    private val _state = MutableStateFlow<LocalModelState>(LocalModelState.Off)
    val state: StateFlow<LocalModelState> = _state

    private val _lastGeneration = MutableStateFlow<LocalGenerationStats?>(null)
    val lastGeneration: StateFlow<LocalGenerationStats?> = _lastGeneration

    private val _recommendation = MutableStateFlow<ModelRecommendation?>(null)
    val recommendation: StateFlow<ModelRecommendation?> = _recommendation

    /** Every model the dialog can offer, in catalog order. */
    val models: List<LocalModelEntry> get() = catalog.ordered

    /** The build of the engine that is installed, once there is one. */
    val engineBuild: String? get() = engineInstall?.build

    /** The id of the model currently serving, when it is [LocalModelState.Ready]. */
    fun readyModel(): LocalModelId? = (_state.value as? LocalModelState.Ready)?.model

    @Volatile private var engine: EngineProcess? = null
    @Volatile private var engineInstall: EngineInstall? = null
    @Volatile private var activeModel: LocalModelEntry? = null
    @Volatile private var restartsUsed = 0

    /** The route the user had before switching to Local, so that cancelling the download can put it back. */
    @Volatile private var routeBeforeLocal: String? = null

    private var downloadJob: Job? = null

    /** The model the user chose, when it differs from the one that is installed. */
    suspend fun pendingChoice(): LocalModelEntry? {
        val wanted = chosen()
        // Returns null when the choice is automatic or already matches the installed model.
        val installed = wanted?.let { installedModel() }
        return wanted?.takeIf { it.id != installed?.id }
    }

    /** Run once the app is up: reap any server the last run left behind, probe, and resume if Local. */
    fun start(): Job = scope.launch {
        // Reaping comes before resume so a leftover server is gone before a new engine starts.
        resources.pidFile.killOrphan()
        refreshRecommendation()
        if (settingsStore.get().aiRoute == "LOCAL") resume()
    }

    /** Re-reads the machine and publishes which model it can run. */
    private suspend fun refreshRecommendation(): ModelRecommendation {
        val memory = withContext(ioDispatcher) { memoryProbe.read() }
        val recommended = ModelRecommender.recommend(memory, catalog, config)
        _recommendation.value = recommended
        logger.info(
            "local_llm_model_recommended",
            "totalMb" to memory.totalMb,
            "availableMb" to memory.availableMb,
            "model" to (recommended as? ModelRecommendation.Recommended)?.model?.id,
            "steppedDown" to (recommended as? ModelRecommendation.Recommended)?.steppedDown,
        )
        return recommended
    }

    /** The model the machine's recommendation names, if any. */
    private fun recommended(): LocalModelEntry? =
        (_recommendation.value as? ModelRecommendation.Recommended)?.model

    /** The model the user chose in settings, looked up in the catalog. */
    private suspend fun chosen(): LocalModelEntry? =
        catalog.model(settingsStore.get().localModelId)

    /** Runs at startup when the route is already Local: bring it back to [LocalModelState.Ready]. */
    private suspend fun resume() {
        // Whatever is on disk wins. Only when nothing is installed does the user's current choice apply.
        val installed = installedModel()
        if (installed == null) {
            // An interrupted download left partial files behind. Resume it rather than starting over.
            val partial = partialModel()
            if (partial != null) {
                activeModel = partial
                launchDownload(partial)
                return
            }

            val entry = chosen() ?: recommended()
            if (entry == null) {
                // If no probe has published yet, zero total memory is reported.
                val memory = _recommendation.value?.memory ?: SystemMemory(0L, null)
                _state.value = LocalModelState.Unsupported(memory)
                return
            }
            activeModel = entry
            _state.value = LocalModelState.FileMissing(LocalModelId(entry.id))
            return
        }
        activeModel = installed
        if (engineInstalled()) startEngineForActiveModel() else launchDownload(installed)
    }

    /**
     * Turns Local on. Returns what the UI should do next; when nothing is on disk, no bytes move
     * until [startDownload] is called after the user has confirmed [EnableLocalOutcome.ConfirmDownload].
     */
    suspend fun enableLocal(): EnableLocalOutcome {
        val memory = refreshRecommendation()
        // The user's choice wins over the recommendation. Unsupported is reported only when
        // neither exists.
        val model = chosen() ?: (memory as? ModelRecommendation.Recommended)?.model
            ?: run {
                _state.value = LocalModelState.Unsupported(memory.memory)
                return EnableLocalOutcome.Unsupported(memory.memory)
            }

        val installed = installedModel()
        val partial = partialModel()
        // Nothing is downloaded and the route is not switched until startDownload runs after the
        // user confirms.
        if (installed == null && partial == null) {
            // Nothing on disk yet: ask before downloading.
            activeModel = model
            _state.value = LocalModelState.FileMissing(LocalModelId(model.id))
            return EnableLocalOutcome.ConfirmDownload(model, bytesMissing(model))
        }

        if (installed == null) {
            // An interrupted download left partial files: resume it.
            switchRouteToLocal()
            activeModel = partial
            // This cannot be null here because the branch above returned when both installed and
            // partial were null.
            launchDownload(partial!!)
            return EnableLocalOutcome.Resumed
        }

        switchRouteToLocal()
        activeModel = installed
        // The engine start is launched so this returns Resumed without waiting for the engine.
        if (engineInstalled()) scope.launch { startEngineForActiveModel() } else launchDownload(installed)
        return EnableLocalOutcome.Resumed
    }

    /** Remembers a model the user picked. An unknown id falls back to automatic, never to a guess. */
    suspend fun choose(model: LocalModelId?) {
        // An id not in the catalog is stored as null, which means automatic.
        val safe = model?.value?.takeIf { id -> catalog.models.any { it.id == id } }
        settingsStore.update { it.copy(localModelId = safe) }
        logger.info("local_llm_model_chosen", "automatic" to (safe == null))
    }

    /** Starts fetching the engine and weights. Call this only after the user has confirmed. */
    fun startDownload() {
        // activeModel is normally set by enableLocal's confirm path. If neither it nor a
        // recommendation exists, this returns without doing anything.
        val model = activeModel ?: recommended() ?: return
        activeModel = model
        // The route switch runs concurrently; the download does not wait for it.
        scope.launch { switchRouteToLocal() }
        launchDownload(model)
    }

    /** Pauses the download and puts the previous route back. */
    fun cancelDownload() {
        // Without a running download this does nothing, and the route stays as it is.
        val job = downloadJob ?: return
        job.cancel()
        downloadJob = null
        val model = activeModel ?: return
        // Progress is read from the installer. If it is no longer Downloading, the pause shows
        // zero bytes done against the full size.
        val installed = resources.installer.state.value as? AssetInstallState.Downloading
        _state.value = LocalModelState.DownloadPaused(
            model = LocalModelId(model.id),
            bytesDone = installed?.bytesDone ?: 0L,
            bytesTotal = installed?.bytesTotal ?: bytesToDownload(model),
            reason = LocalLlmError.DownloadCancelled,
        )
        // This writes back whatever route switchRouteToLocal saved.
        scope.launch { restorePreviousRoute() }
    }

    /** Starts a paused or failed piece of work again. */
    fun retry() {
        when (val state = _state.value) {
            is LocalModelState.DownloadPaused, is LocalModelState.FileMissing -> startDownload()
            is LocalModelState.EngineFailed -> {
                // A manual retry grants a fresh restart budget.
                restartsUsed = 0
                activeModel = catalog.model(state.model.value)
                scope.launch { startEngineForActiveModel() }
            }
            else -> Unit
        }
    }

    /** Forgets what was verified and sets Local up again from scratch. */
    suspend fun setUpAgain() {
        downloadJob?.cancel()
        downloadJob = null
        // The generation lock is taken first so a turn in progress finishes before the engine
        // stops. stopEngine then takes engineMutex inside it, so the order is always
        // generationLock then engineMutex.
        generationLock.withLock { stopEngine() }
        // Every local group is forgotten, so the download below verifies everything again.
        for (group in resources.allLocalGroups) resources.store.forgetVerification(group)
        val model = chosen() ?: recommended() ?: return
        activeModel = model
        launchDownload(model)
    }

    /** Turns Local off: cancels any download and stops the engine. */
    suspend fun disableLocal() {
        downloadJob?.cancel()
        downloadJob = null
        generationLock.withLock { stopEngine() }
        _state.value = LocalModelState.Off
        logger.info("local_llm_disabled")
    }

    private suspend fun switchRouteToLocal() {
        val current = settingsStore.get().aiRoute
        // When the route is already LOCAL, routeBeforeLocal is left as it was.
        if (current == "LOCAL") return
        routeBeforeLocal = current
        settingsStore.update { it.copy(aiRoute = "LOCAL") }
    }

    private suspend fun restorePreviousRoute() {
        settingsStore.update { it.copy(aiRoute = routeBeforeLocal) }
    }

    // --- Installation ---

    private suspend fun installedModel(): LocalModelEntry? =
        catalog.ordered.asReversed().firstOrNull { resources.store.isInstalled(resources.modelGroup(it)) }

    /**
     * When there is no engine group, the engine counts as installed if one can be located on disk.
     */
    private suspend fun engineInstalled(): Boolean = resources.engineGroup?.let { resources.store.isInstalled(it) }
        ?: (resources.locateEngine() != null)

    /**
     * This uses the same reversed catalog order as installedModel. A model counts as partial when
     * any of its files has a part or staged file on disk.
     */
    private suspend fun partialModel(): LocalModelEntry? = withContext(ioDispatcher) {
        catalog.ordered.asReversed().firstOrNull { model ->
            val group = resources.modelGroup(model)
            group.files.any { file ->
                java.nio.file.Files.exists(resources.store.partPathOf(group, file)) ||
                    java.nio.file.Files.exists(resources.store.stagedPathOf(group, file))
            }
        }
    }

    private fun groupsFor(model: LocalModelEntry): List<AssetGroup> = buildList {
        // A bundled engine is not downloaded. When it is downloaded, the engine group comes before
        // the model group.
        if (!resources.engineBundled) resources.engineGroup?.let(::add)
        add(resources.modelGroup(model))
    }

    /**
     * For example, an engine group of 40 MB and a model group of 2000 MB give 2040 MB.
     */
    private fun bytesToDownload(model: LocalModelEntry): Long = groupsFor(model).sumOf { it.bytes }

    private suspend fun bytesMissing(model: LocalModelEntry): Long =
        resources.store.missing(groupsFor(model)).sumOf { it.bytes }

    private suspend fun modelPath(model: LocalModelEntry): Path? {
        val group = resources.modelGroup(model)
        // single() throws unless the model group holds exactly one file.
        return resources.store.installedDirectoryOf(group)?.resolve(group.files.single().fileName)
    }

    private fun launchDownload(model: LocalModelEntry) {
        // A second call while a download is active is a no-op and leaves the current state alone.
        if (downloadJob?.isActive == true) return
        val modelId = LocalModelId(model.id)
        _state.value = LocalModelState.Downloading(modelId, 0, bytesToDownload(model))
        downloadJob = scope.launch {
            // The mirror is a child of the download job and is cancelled as soon as install
            // returns. Later installer states then cannot overwrite the state set below.
            val mirror = launch { mirrorInstallerState(model) }
            try {
                val installed = resources.installer.install(groupsFor(model), true)
                mirror.cancelAndJoin()
                if (!installed) {
                    // The installer reports why through its own state flow; surface it in ours.
                    pauseFromInstaller(model)
                    return@launch
                }
                // The engine is made executable and warmed before the first start. If none can be
                // located, the start fails with EngineBinaryMissing.
                prepareEngine()
                startEngineForActiveModel()
                // Superseded files are swept only after the new model is serving.
                retireSuperseded()
            } catch (e: CancellationException) {
                mirror.cancel()
                throw e
            }
        }
    }

    /** Mirrors the installer's progress into ours so the dialog and the header show one story. */
    internal suspend fun mirrorInstallerState(model: LocalModelEntry) {
        resources.installer.state.collect { installerState ->
            if (installerState is AssetInstallState.Downloading) {
                _state.value =
                    if (installerState.bytesDone >= installerState.bytesTotal) {
                        LocalModelState.Verifying(LocalModelId(model.id))
                    } else {
                        LocalModelState.Downloading(
                            LocalModelId(model.id),
                            installerState.bytesDone,
                            installerState.bytesTotal,
                        )
                    }
            }
        }
    }

    private fun pauseFromInstaller(model: LocalModelEntry) {
        val failed = resources.installer.state.value as? AssetInstallState.Failed
        // The disk-full shortfall is what remains. For example, a total of 3000 with 1200 done
        // reports 1800. With no Failed state, this falls back to a server error with zero bytes
        // done against the full size.
        val error = failed?.reason?.let { toLocalError(it, failed.bytesTotal - failed.bytesDone) }
            ?: LocalLlmError.DownloadServerError(null)
        _state.value = LocalModelState.DownloadPaused(
            model = LocalModelId(model.id),
            bytesDone = failed?.bytesDone ?: 0L,
            bytesTotal = failed?.bytesTotal ?: bytesToDownload(model),
            reason = error,
        )
    }

    private fun toLocalError(reason: AssetInstallFailure, bytesMissing: Long): LocalLlmError = when (reason) {
        AssetInstallFailure.OFFLINE, AssetInstallFailure.NETWORK_INTERCEPTED -> LocalLlmError.DownloadNetwork
        AssetInstallFailure.CORRUPT -> LocalLlmError.FileCorrupt
        AssetInstallFailure.DISK_FULL -> LocalLlmError.DownloadDiskFull(bytesMissing)
        AssetInstallFailure.NOT_WRITABLE -> LocalLlmError.DownloadNotWritable
        AssetInstallFailure.ALREADY_RUNNING -> LocalLlmError.DownloadAlreadyRunning
        AssetInstallFailure.UNAVAILABLE -> LocalLlmError.DownloadServerError(null)
    }

    private suspend fun prepareEngine() {
        val install = resources.locateEngine() ?: return
        engineInstall = install
        withContext(ioDispatcher) {
            resources.permissions.prepareExecutable(install.binary, install.directory)
            resources.warmUp(install)
        }
    }

    private suspend fun retireSuperseded() {
        // Only sweep once the new model is Ready.
        if (_state.value is LocalModelState.Ready) {
            resources.store.sweepRetired(resources.allLocalGroups)
        }
    }

    // --- Engine ---

    private suspend fun startEngineForActiveModel() {
        val model = activeModel ?: return
        try {
            // Only LocalLlmException is caught, because startEngineLocked has already published
            // the matching state. Other errors reach the scope's handler.
            engineMutex.withLock { startEngineLocked(model) }
        } catch (error: LocalLlmException) {
            logger.warn("local_llm_engine_start_failed", "code" to error.error.code)
        }
    }

    private suspend fun startEngineLocked(model: LocalModelEntry): EngineSession {
        val modelId = LocalModelId(model.id)
        _state.value = LocalModelState.Verifying(modelId)

        val modelFile = modelPath(model) ?: run {
            _state.value = LocalModelState.FileMissing(modelId)
            throw LocalLlmException(LocalLlmError.ModelNotInstalled)
        }
        // The located engine is cached so later starts skip the lookup.
        val install = engineInstall ?: resources.locateEngine()?.also { engineInstall = it } ?: run {
            _state.value = LocalModelState.EngineFailed(modelId, LocalLlmError.EngineBinaryMissing)
            throw LocalLlmException(LocalLlmError.EngineBinaryMissing)
        }

        val process = engine ?: resources.engineFactory(install).also { engine = it }

        _state.value = LocalModelState.EngineStarting(modelId, 0)
        val endpoint = try {
            process.start(modelFile) { seconds ->
                _state.value = LocalModelState.EngineStarting(modelId, seconds)
            }
        } catch (error: LocalLlmException) {
            _state.value = LocalModelState.EngineFailed(modelId, error.error)
            throw error
        }

        // Ready carries the recommended id alongside the serving one so the two can be compared.
        _state.value = LocalModelState.Ready(modelId, recommended()?.let { LocalModelId(it.id) })
        return session(process, install, model, endpoint)
    }

    private fun session(
        process: EngineProcess,
        install: EngineInstall,
        model: LocalModelEntry,
        endpoint: EngineEndpoint,
    ) = EngineSession(
        endpoint = endpoint,
        model = LocalModelId(model.id),
        pid = process.pid,
        loadMillis = process.lastLoadMillis,
        build = install.build,
    )

    /**
     * The engine reference is kept after stop, and startEngineLocked reuses that same process
     * object for the next start.
     */
    private suspend fun stopEngine() {
        engineMutex.withLock {
            engine?.stop()
        }
    }

    override suspend fun ensureEngineRunning(): EngineSession = engineMutex.withLock {
        runningSession()?.let { return@withLock it }

        val model = activeModel
        // Only an EngineFailed state leads to a restart here. Any other non-ready state, such as a
        // download still running or Off, is reported as ModelNotInstalled so callers never start
        // an engine behind the user's back.
        if (_state.value !is LocalModelState.EngineFailed || model == null) {
            throw LocalLlmException(LocalLlmError.ModelNotInstalled)
        }
        restartWithinBudget(model)
    }

    private fun runningSession(): EngineSession? {
        val model = activeModel ?: return null
        val process = engine ?: return null
        val install = engineInstall ?: return null
        val endpoint = process.endpoint ?: return null
        val ready = _state.value is LocalModelState.Ready && process.isAlive
        return if (ready) session(process, install, model, endpoint) else null
    }

    private suspend fun restartWithinBudget(model: LocalModelEntry): EngineSession {
        // With a budget of 2, the first two failed turns restart the engine and the third throws.
        // A recorded generation or retry sets the count back to zero.
        if (restartsUsed >= config.engineRestartBudget) {
            _state.value = LocalModelState.EngineFailed(
                LocalModelId(model.id),
                LocalLlmError.EngineRestartBudgetExhausted,
            )
            throw LocalLlmException(LocalLlmError.EngineRestartBudgetExhausted)
        }
        restartsUsed++
        logger.info("local_llm_engine_restart", "attempt" to restartsUsed)
        return startEngineLocked(model)
    }

    override fun recordGeneration(stats: LocalGenerationStats) {
        _lastGeneration.value = stats
        // A successful generation resets the restart budget.
        restartsUsed = 0
    }

    override fun reportEngineFailure() {
        val model = activeModel ?: return
        // The state is set before the stop is launched, so the next ensureEngineRunning sees
        // EngineFailed and restarts within the budget even if the stop has not run yet.
        _state.value = LocalModelState.EngineFailed(LocalModelId(model.id), LocalLlmError.EngineExited(null))
        scope.launch {
            engineMutex.withLock {
                // A restart that took the lock first has already replaced the failed run.
                if (_state.value !is LocalModelState.Ready) engine?.stop()
            }
        }
    }

    override fun close() {
        scope.cancel()
        // The scope is cancelled first, so no launched start can race this final stop.
        runBlocking { engine?.stop() }
    }
}
