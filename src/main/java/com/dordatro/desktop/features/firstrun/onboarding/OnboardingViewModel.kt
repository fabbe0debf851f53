package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.FolderContents
import com.dordatro.desktop.core.ingestion.FolderRefusal
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.ingestion.ImportStage
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The onboarding screen's state machine: choose files → create the brain →
 * import, with the trial offered on the way → hand off. Every collaborator
 * sits behind [OnboardingPorts].
 *
 * No brain is created before Continue (or the sample) starts the import;
 * until then [OnboardingUiState.brainId] stays null.
 */
class OnboardingViewModel(
    private val scope: CoroutineScope,
    private val ports: OnboardingPorts,
    private val settingsStore: SettingsStore,
    internal val clock: Clock,
    internal val logger: Logger,
    private val onAskFirstQuestion: (BrainId?) -> Unit,
    private val onSkipped: () -> Unit,
    private val onJoinTeam: () -> Unit,
    private val onChoosePlan: () -> Unit = onSkipped,
    replay: Boolean = false,
    internal
    val usage: UsageReporter = UsageReporter.None,
) {
    /**
     * Whether the trial is offered is fixed at construction by the presence of the port.
     */
    internal val _state = MutableStateFlow(
        OnboardingUiState(
            replay = replay,
            trialOffered = ports.startTrial != null,
        ),
    )
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * A file dialog may already be open. Both pickers share this guard, so a
     * second open while the first is showing is ignored rather than stacking a
     * second system dialog.
     */
    private
    var pickerOpen = false
    /**
     * Files chosen directly, in the order chosen. Unsupported types are left
     * out at pick time, and a path already listed is not added twice.
     */
    private var loose: List<OnboardingFile> = emptyList()

    /** Files gathered from chosen folders — display-only until [begin] imports them. */
    private
    var inFolders: List<OnboardingFile> = emptyList()

    /** The folders the user chose, in order — each is linked to the brain in [begin]. */
    private
    var chosenFolders: List<OnboardingFolder> = emptyList()

    /** The UI rows each file name owns — duplicates share a name. */
    private
    var rowsByName: Map<String, List<Int>> = emptyMap()

    /** Occurrences each file name maps onto — for telling duplicates apart. */
    private
    var filesByName: Map<String, Int> = emptyMap()

    /** Settlements already observed for a file name — progress carries no file id. */
    private
    val endedByName = HashMap<String, Int>()

    internal
    var signInAttempt = 0

    /** The running import. */
    private
    var importJob: Job? = null

    /** When the import began — the other half of the settled event's `seconds`. */
    private
    var importStartedAt: Instant? = null

    /** At most one settled event per run. */
    private
    var settledReported = false

    init {
        ports.installState?.let { installState ->
            scope.launch { watchInstall(this@OnboardingViewModel, installState) }
        }
        // Every step shown is reported once per change, flagged when it is a replay.
        scope.launch { StepFlow(_state).distinctUntilChanged().collect(StepViewedCollector(this@OnboardingViewModel, replay)) }
        scope.launch {
            // Each step is logged once per change, starting with the initial one. Replays log
            // nothing.
            _state.map { it.step }
                .distinctUntilChanged()
                .collect { step ->
                    if (!replay) logger.info("onboarding_step", "step" to step.name)
                }
        }
    }

    /** Dispatch one user action. Non-suspend actions mutate state synchronously. */
    fun onAction(action: OnboardingAction) {
        when (action) {
            OnboardingAction.GetStarted -> _state.update { it.copy(step = OnboardingStep.Add) }
            OnboardingAction.ChooseFiles -> choose()
            OnboardingAction.ChooseFolder -> chooseFolder()
            is OnboardingAction.FilesDropped -> addPaths(action.paths, UsageEvent.FileSource.DROP)
            is OnboardingAction.RemoveFile -> {
                loose = loose.filterNot { it.path == action.path }
                // Any edit to the list clears the folder and unsupported notices.
                publish { it.copy(folderProblem = null, unsupportedDrop = false) }
            }
            is OnboardingAction.RemoveFolder -> {
                chosenFolders = chosenFolders.filterNot { it.path == action.path }
                // Only files gathered from that folder go. A loose file picked from inside it
                // stays.
                inFolders = inFolders.filterNot { it.folder == action.path }
                publish { it.copy(folderProblem = null, unsupportedDrop = false) }
            }
            OnboardingAction.TrySample -> scope.launch { trySample() }
            OnboardingAction.Continue -> scope.launch { begin() }
            OnboardingAction.Back -> back()
            // finish() is awaited first, so completion is stamped before control leaves
            // onboarding.
            OnboardingAction.Skip -> scope.launch {
                finish(UsageEvent.OnboardingExit.SKIP)
                onSkipped()
            }
            OnboardingAction.AskFirstQuestion -> scope.launch {
                // The id is read before finish() suspends, so the callback gets the brain known
                // when the action was taken.
                val brain = state.value.brainId
                finish(UsageEvent.OnboardingExit.ASK)
                onAskFirstQuestion(brain)
            }
            OnboardingAction.StartTrial -> startTrial()
            // Ignored unless a sign-in is in progress.
            OnboardingAction.ReopenSignIn -> if (state.value.trial == OnboardingTrial.SigningIn) startTrial(reopen = true)
            OnboardingAction.CancelSignIn -> cancelSignIn()
            // Only acts on the trial step. A TrialDone arriving on any other step is ignored.
            OnboardingAction.TrialDone -> _state.update {
                if (it.step == OnboardingStep.Trial) it.copy(step = OnboardingStep.Ready) else it
            }
            OnboardingAction.ChoosePlan -> scope.launch {
                finish(UsageEvent.OnboardingExit.CHOOSE_PLAN)
                onChoosePlan()
            }
            OnboardingAction.JoinTeam -> scope.launch {
                finish(UsageEvent.OnboardingExit.JOIN_TEAM)
                onJoinTeam()
            }
        }
    }

    /** Open the picker, then append everything it returns. */
    private
    fun choose() {
        // The flag is set before launching, so a second call in the same tick returns. The finally
        // block clears it on return, throw or cancel.
        if (pickerOpen) return
        pickerOpen = true
        scope.launch {
            try {
                addFiles(ports.pickFiles(), UsageEvent.FileSource.PICKER)
            } finally {
                pickerOpen = false
            }
        }
    }

    /**
     * Open the folder picker, then expand the folder exactly as a dropped one
     * would — the two affordances share [expand] and [addChosen], so they
     * cannot disagree about refusals, dedup, or limits.
     */
    private
    fun chooseFolder() {
        if (pickerOpen) return
        pickerOpen = true
        scope.launch {
            try {
                // A cancelled dialog adds nothing, and the finally block still releases the guard.
                val folder = ports.pickFolder() ?: return@launch
                addChosen(emptyList(), expand(listOf(folder)), UsageEvent.FileSource.FOLDER)
            } finally {
                pickerOpen = false
            }
        }
    }

    /**
     * Route dropped paths: with no folder among them the files apply at once;
     * otherwise the folders are expanded first and the files join the result.
     */
    private
    fun addPaths(
        paths: List<Path>,
        source: UsageEvent.FileSource,
    ) {
        // A path whose directory check throws is treated as a file.
        val (folders, files) = paths.partition { runCatching { Files.isDirectory(it) }.getOrDefault(false) }
        // With no folders there is no suspend step, so the files appear synchronously.
        if (folders.isEmpty()) {
            addChosen(files, emptyList(), source)
            return
        }
        scope.launch { addChosen(files, expand(folders), source) }
    }

    /** Pick-dialog entry points carry plain files; dropped paths route through [addPaths]. */
    private
    fun addFiles(
        paths: List<Path>,
        source: UsageEvent.FileSource,
    ) {
        addChosen(paths, emptyList(), source)
    }

    private suspend fun expand(folders: List<Path>): List<FolderContents> =
        try {
            ports.expandFolders(folders)
        } catch (error: CancellationException) {
            throw error // never swallow cancellation
        } catch (error: Exception) {
            // One throwing walk must not erase the loose files from the same drop.
            logger.warn("onboarding_folder_walk_failed", "cause" to error::class.simpleName)
            emptyList()
        }

    private fun addChosen(
        files: List<Path>,
        expanded: List<FolderContents>,
        source: UsageEvent.FileSource,
    ) {
        // add() returns false for a path already present. Folder files claim their paths first,
        // then loose files from the same call, so a file is listed only once.
        var known = (loose + inFolders).mapTo(HashSet()) { it.path }
        var problem: OnboardingFolderProblem? = null
        val newFolders = ArrayList<OnboardingFolder>()
        val newFolderFiles = ArrayList<OnboardingFile>()
        for (contents in expanded) {
            when (contents.refusal) {
                // TooLarge overrides any other refusal in the batch; Empty is kept only when no
                // other problem is set.
                FolderRefusal.TOO_LARGE -> problem = OnboardingFolderProblem.TooLarge
                FolderRefusal.EMPTY -> problem = problem ?: OnboardingFolderProblem.Empty
                null -> {
                    val root = contents.folder.toAbsolutePath().normalize()
                    // A folder inside, or containing, one already chosen adds
                    // nothing. The check compares normalized paths only.
                    val isNested = (chosenFolders + newFolders).any {
                        val chosen = it.path.toAbsolutePath().normalize()
                        // Path.startsWith compares whole name elements, so /a/bc is not treated as
                        // inside /a/b. A nested folder contributes no files at all, not even new
                        // ones.
                        chosen.startsWith(root) || root.startsWith(chosen)
                    }
                    val kept = if (isNested) emptyList() else contents.files.filter { known.add(it) }
                    // A folder whose files are all already listed is not recorded, so it is never
                    // linked to the brain.
                    if (kept.isNotEmpty()) {
                        newFolders += OnboardingFolder(contents.folder, contents.folder.name, kept.size)
                        newFolderFiles += kept.map { path ->
                            OnboardingFile(
                                path = path,
                                displayName = path.name,
                                typeLabel = typeLabel(path),
                                folder = contents.folder,
                            )
                        }
                    }
                }
            }
        }
        // Only supported types are added; the rest only raise the
        // unsupported notice and are logged as a count per kind.
        val (supported, unsupported) = files.partition { SupportedDocumentType.forExtension(it.extension) != null }
        val freshLoose = supported
            .filter { known.add(it) }
            .map { path ->
                OnboardingFile(path = path, displayName = path.name, typeLabel = typeLabel(path))
            }
        loose = loose + freshLoose
        inFolders = inFolders + newFolderFiles
        chosenFolders = chosenFolders + newFolders
        // The problem is always written, so a clean add clears an earlier notice. Any manual add
        // also ends sample mode.
        publish {
            it.copy(folderProblem = problem, sample = false, unsupportedDrop = unsupported.isNotEmpty())
        }

        // Dev log: which formats the importer cannot read — kind + count, never a path.
        if (unsupported.isNotEmpty()) {
            for ((ext, count) in unsupported.groupingBy { it.extension }.eachCount()) {
                logger.warn("onboarding_file_unsupported", "kind" to ext, "count" to count)
            }
        }
        problem?.let {
            logger.warn("onboarding_folder_refused", "reason" to it.name)
        }
        // Telemetry for the files added — counts and types, no paths.
        val accepted = freshLoose + newFolderFiles
        if (accepted.isNotEmpty()) {
            trackChosen(accepted, source, folderCount = newFolders.size)
        }
    }

    /** Recompute what the UI shows: the first 50 files, plus a count of the rest. */
    private
    /**
     * With 120 files, 50 rows show and moreTotal is 70. With 30 files, moreTotal is 0.
     */
    fun publish(change: (OnboardingUiState) -> OnboardingUiState = { it }) {
        val all = loose + inFolders
        _state.update {
            change(
                it.copy(
                    files = all.take(50),
                    folders = chosenFolders,
                    moreTotal = (all.size - 50).coerceAtLeast(0),
                ),
            )
        }
    }

    /** Reports the files added — count, source, types and folders; never a path or a name. */
    private
    fun trackChosen(
        files: List<OnboardingFile>,
        source: UsageEvent.FileSource,
        folderCount: Int = 0,
    ) {
        usage.track(
            UsageEvent.OnboardingFilesChosen(
                count = files.size,
                source = source,
                types = files.groupingBy { it.typeLabel }.eachCount(),
                folders = folderCount,
            ),
        )
    }

    private suspend fun trySample() {
        val samples = ports.sampleFiles()
        // No samples means no change: the user's current choices stay.
        if (samples.isEmpty()) {
            logger.warn("onboarding_sample_unavailable")
            return
        }
        // The sample replaces everything chosen so far.
        loose = samples.map { path ->
            OnboardingFile(path = path, displayName = path.name, typeLabel = typeLabel(path))
        }
        inFolders = emptyList()
        chosenFolders = emptyList()
        publish { it.copy(folderProblem = null, sample = true, unsupportedDrop = false) }
        trackChosen(loose, UsageEvent.FileSource.SAMPLE)
        begin()
    }

    private suspend fun begin() {
        // This snapshot is taken before the step changes. The replay and brainId checks below use
        // it.
        val current = state.value
        if (!current.canContinue) return
        // The trial step, when offered, comes before the ready step.
        val afterFiles = if (current.trialOffered) OnboardingStep.Trial else OnboardingStep.Ready
        // The step advances even on a replay or when a brain exists.
        _state.update { it.copy(step = afterFiles, folderProblem = null, unsupportedDrop = false) }
        // A replay, or a brain that already exists, creates nothing.
        if (current.replay || current.brainId != null) return
        // Wait for the workspace before creating the brain.
        _state.update { it.copy(waitingForAssets = !ports.workspaceReady.value) }
        ports.workspaceReady.first { it }
        _state.update { it.copy(waitingForAssets = false) }

        val name = if (current.sample) "Sample documents" else "My Documents"
        val brainId = try {
            ports.createBrain(name)
        } catch (error: Exception) {
            logger.error("onboarding_brain_create_failed", error)
            return
        }
        _state.update { it.copy(brainId = brainId) }
        logger.info("onboarding_brain_created", "sample" to current.sample)
        usage.track(UsageEvent.BrainCreated(first = true))

        // Chosen folders are linked to the brain before the import starts.
        linkFolders(brainId)

        // Loose and folder files import together. Only the first 50 have rows;
        // progress is matched to them by display name, and files sharing a
        // name by the order in which they settle.
        val toImport = loose + inFolders
        // Maps each display name to its visible row indices, in list order. For example, two
        // "a.pdf" files at rows 3 and 7 give [3, 7]: the first to settle fills row 3, the second
        // fills row 7.
        rowsByName = toImport.take(50)
            .withIndex().groupBy({ it.value.displayName }, { it.index })
        // Counts every file per name, including those past the first 50, so a name with more files
        // than rows still settles the right number of times.
        filesByName = toImport.groupingBy { it.displayName }.eachCount()
        endedByName.clear()
        importStartedAt = clock.instant()
        importJob = scope.launch {
            ports.importFiles(brainId, toImport.map { it.path }).collect { onProgress(it) }
        }
    }

    private suspend fun linkFolders(brainId: BrainId) {
        // Folders are linked in order. A failed link is logged and the rest still link; the import
        // runs either way.
        for (folder in chosenFolders) {
            try {
                ports.linkFolder(brainId, folder.path)
            } catch (error: CancellationException) {
                throw error // never swallow cancellation
            } catch (error: Exception) {
                // Log the type only: the path may carry the user's own name.
                logger.warn("onboarding_folder_link_failed", "cause" to error::class.simpleName)
            }
        }
    }

    internal fun onProgress(progress: ImportProgress) {
        val stage = progress.stage
        val name = progress.displayName
        val status = when (stage) {
            ImportStage.Queued -> OnboardingFileStatus.Waiting
            ImportStage.Ready, is ImportStage.Linked -> OnboardingFileStatus.Ready
            is ImportStage.Failed -> OnboardingFileStatus.Failed
            else -> OnboardingFileStatus.GettingReady
        }
        // The number already settled for this name picks the row. Progress before settling updates
        // the row of the next unsettled occurrence.
        val ended = endedByName[name] ?: 0
        val terminal = status == OnboardingFileStatus.Ready || status == OnboardingFileStatus.Failed
        // Every file with this name has settled already; ignore the repeat.
        if (terminal && ended >= (filesByName[name] ?: 0)) return
        if (terminal) endedByName[name] = ended + 1
        // Null when the occurrence has no visible row; such a file falls through to the moreReady
        // or moreFailed counts.
        val row = rowsByName[name]?.getOrNull(ended)
        // Null for non-failures, which clears any earlier code on the row.
        val failureCode = (stage as? ImportStage.Failed)?.error?.code
        _state.update { current ->
            if (row != null && row < current.files.size) {
                current.copy(
                    files = current.files.mapIndexed { index, file ->
                        if (index != row) file else file.copy(status = status, failureCode = failureCode)
                    },
                )
            } else {
                // Files beyond the visible rows are only counted.
                when (status) {
                    OnboardingFileStatus.Ready -> current.copy(moreReady = current.moreReady + 1)
                    OnboardingFileStatus.Failed -> current.copy(moreFailed = current.moreFailed + 1)
                    else -> current
                }
            }
        }
        if (stage is ImportStage.Failed) {
            logger.warn(
                "onboarding_file_failed",
                "code" to stage.error.code,
                "kind" to runCatching { typeLabel(Path.of(name)) }.getOrNull(),
            )
        }
        reportSettledOnce()
    }

    private fun reportSettledOnce() {
        val current = _state.value
        // A total above zero keeps an empty run from reporting. settledReported limits the event
        // to one per view model.
        val allSettled = current.total > 0 && current.settledCount == current.total
        if (settledReported || current.replay || !allSettled) return
        settledReported = true
        // Zero when no import has started.
        val seconds = importStartedAt?.let(::secondsSince) ?: 0L
        // Whatever settled without becoming ready counts as failed.
        val failed = current.settledCount - current.readyCount
        usage.track(UsageEvent.OnboardingImportSettled(current.readyCount, failed, seconds))
    }

    /**
     * Whole seconds only, truncated: 90.7 s gives 90.
     */
    internal fun secondsSince(start: Instant): Long = Duration.between(start, clock.instant()).seconds

    private fun cancelSignIn() {
        if (_state.value.trial != OnboardingTrial.SigningIn) return
        // A newer attempt number makes the pending sign-in's result stale.
        signInAttempt++
        ports.cancelSignIn()
        _state.update { it.copy(trial = OnboardingTrial.Offered) }
    }

    private fun startTrial(reopen: Boolean = false) {
        val start = ports.startTrial ?: return
        val current = _state.value
        // Started is final. A replay never offers sign-in.
        if (current.replay || current.trial == OnboardingTrial.Started) return
        // A running attempt is restarted only through ReopenSignIn.
        if (current.trial.running && !reopen) return
        signInAttempt++
        val attempt = signInAttempt
        _state.update { it.copy(trial = OnboardingTrial.SigningIn) }
        scope.launch {
            // A cancel or a newer attempt that has taken over since this one began drops the
            // outcome.
            TrialStartAttempt(start, attempt, this@OnboardingViewModel)()
        }
    }

    private fun back() {
        _state.update { current ->
            val previous = current.steps.getOrNull(current.steps.indexOf(current.step) - 1)
            if (previous == null) current else current.copy(step = previous)
        }
    }

    private suspend fun finish(exit: UsageEvent.OnboardingExit) {
        // Replays never track, log or stamp completion.
        if (_state.value.replay) return
        usage.track(UsageEvent.OnboardingFinished(exit, _state.value.step.name))
        // A failed save is logged only. The caller still navigates.
        runCatching {
            settingsStore.update { settings ->
                if (settings.onboardingCompletedAt != null) {
                    settings
                } else {
                    settings.copy(onboardingCompletedAt = clock.instant().toString())
                }
            }
        }.exceptionOrNull()?.let {
            logger.warn("onboarding_finish_not_saved", "cause" to it::class.simpleName)
        }
        logger.info("onboarding_finished", "step" to _state.value.step.name, "files" to _state.value.total)
    }

    internal fun setupLine(state: AssetInstallState): OnboardingSetupLine? = when (state) {
        AssetInstallState.Idle -> null
        is AssetInstallState.Downloading -> OnboardingSetupLine(state.fraction, false)
        is AssetInstallState.Failed -> OnboardingSetupLine(
            if (state.bytesTotal <= 0L) 0f else (state.bytesDone.toFloat() / state.bytesTotal).coerceIn(0f, 1f),
            false,
        )
        AssetInstallState.Done -> OnboardingSetupLine(1f, true)
    }

    /**
     * Supported types outside the grouped families use their own extension, capped at four
     * letters. A supported file with no extension reads "TXT".
     */
    private fun typeLabel(path: Path): String = when (SupportedDocumentType.forExtension(path.extension)) {
        // An unsupported extension is cut to four characters, so "webarchive" shows as "WEBA".
        null -> path.extension.uppercase(Locale.ROOT).take(TYPE_LABEL_MAX)
        SupportedDocumentType.PDF -> "PDF"
        SupportedDocumentType.DOCX, SupportedDocumentType.DOC -> "DOC"
        SupportedDocumentType.XLSX, SupportedDocumentType.XLS -> "XLS"
        SupportedDocumentType.PPTX, SupportedDocumentType.PPT -> "PPT"
        else -> path.extension.uppercase(Locale.ROOT).take(TYPE_LABEL_MAX).ifEmpty { "TXT" }
    }

    private companion object {
        const val TYPE_LABEL_MAX = 4
    }
}
