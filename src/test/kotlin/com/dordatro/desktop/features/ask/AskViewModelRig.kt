/*
 * Wires a real AskViewModel to AskRig's chat storage, send use case, provider settings and
 * citation previews. In-memory fakes stand in for the workspace session, usage reporting, logging,
 * file revealing and the save location, and most optional collaborators are null. Tests drive the
 * view model only through onAction and read uiState back. askAboutTheLease prepares a document,
 * key and brain selection and then calls send. send joins the launched run job before waiting for
 * the answer. close cancels the view model's scope before AskRig is closed.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.AskRig
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.export.AnswerDocumentAssembler
import com.dordatro.desktop.core.export.DocumentLabels
import com.dordatro.desktop.core.export.SaveAnswerAsDocument
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.RevealOutcome
import com.dordatro.desktop.core.reporting.FeedbackNotes
import com.dordatro.desktop.core.reporting.NoteDelivery
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AnswerTablesConfig
import java.nio.file.Path
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Ask screen's view model over [AskRig]'s temp workspace: the send use case and chat storage
 * as ChatComponents wires them, the own-key route to the language-model stand-in, a personal
 * workspace, answers saved as .docx into the rig's folder, and reveals and usage events recorded.
 */
internal class AskViewModelRig(chunkDelayMillis: Long = 0) : AutoCloseable {
    /**
     * The chunk delay goes to AskRig. A nonzero delay keeps a run streaming long enough for a test
     * to stop it mid-answer.
     */
    val ask = AskRig(chunkDelayMillis)
    /**
     * Private to the view model, but send inspects its child jobs to find the run each SendClicked
     * starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Documents the view model asked to reveal. */
    val revealed: MutableList<DocumentId> = Collections.synchronizedList(mutableListOf())

    /** Usage events the view model reported. */
    val tracked: MutableList<UsageEvent> = Collections.synchronizedList(mutableListOf())

    /** Where the save dialog writes. */
    val saveFolder: Path = ask.rig.root.resolve("saved")

    /**
     * The active workspace is a fixed personal one, and switchTo does nothing, so it never changes
     * during a test.
     */
    private val session = object : WorkspaceSession {
        override val activeWorkspace = MutableStateFlow(Workspace(ask.workspace, WorkspaceType.PERSONAL, "Mine", Instant.now()))

        override suspend fun switchTo(id: WorkspaceId) = Unit
    }

    /**
     * track appends to tracked, so tests can poll for reported events. Labels are dropped. Notes
     * always report local-only delivery with three left for today.
     */
    private val journey = object : UsageReporter {
        override fun track(event: UsageEvent) {
            tracked += event
        }

        override fun label(key: ReportContext.Label, value: Any?) = Unit

        override val notes: FeedbackNotes = object : FeedbackNotes {
            override val delivery: StateFlow<NoteDelivery> = MutableStateFlow(NoteDelivery.LOCAL_ONLY)
            override val leftToday: StateFlow<Int> = MutableStateFlow(3)
        }
    }

    /**
     * Info is discarded. Warnings and errors go to standard error, so failures inside the view
     * model show up in test output.
     */
    private val logger = object : com.dordatro.desktop.core.logging.Logger {
        override fun info(event: String, vararg fields: Pair<String, Any?>) = Unit
        override fun warn(event: String, vararg fields: Pair<String, Any?>) = System.err.println("WARN $event ${fields.toList()}")
        override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) = System.err.println("ERROR $event ${fields.toList()} $cause")
    }

    /**
     * A single preview service serves both the citation popover and the saved document's
     * assembler, so both read passages the same way.
     */
    private val citationPreview = CitationPreviewService(ask.structure, ask.structure, ask.versions)

    /**
     * pickLocation ignores its second argument, creates saveFolder if needed and puts the
     * suggested file name in it, so saving needs no dialog. The revealer always reports success.
     */
    private val exporter = DesktopAnswerExporter(
        SaveAnswerAsDocument(
            assembler = AnswerDocumentAssembler({ citation, occurrence -> citationPreview.preview(citation, occurrence) }),
            pickLocation = { name, _ -> saveFolder.also { java.nio.file.Files.createDirectories(it) }.resolve(name) },
            settings = ask.settingsStore,
            labels = DocumentLabels("Sources", "of", "Source no longer available", "Support passage changed or is unavailable"),
            placeOf = { it.toString() },
            logger = QuietLogger,
        ),
        object : FileRevealer {
            override fun reveal(path: String) = RevealOutcome.REVEALED
        },
    )

    /**
     * Most optional features get null or false, which leaves them off. revealDocument records the
     * id instead of opening anything, and answerExport uses the exporter above.
     */
    val viewModel = AskViewModel(
        scope = scope,
        chatRepository = ask.chats,
        sendChatMessage = ask.sendMessage(),
        brainRepository = ask.rig.brains,
        workspaceSession = session,
        providerSettings = ask.providerSettings,
        settingsStore = ask.settingsStore,
        citationPreview = citationPreview,
        logger = logger,
        clock = ask.clock,
        config = ChatConfig.default,
        aiConfiguration = null,
        usage = null,
        runLifecycle = null,
        activeRun = null,
        agentPreflight = null,
        documentsOf = null,
        documentCounts = null,
        questionComing = null,
        warmOnEveryEntry = false,
        localState = null,
        localStatus = null,
        localModelName = null,
        chatTips = null,
        startTrial = null,
        signIn = null,
        cancelSignIn = {},
        accountChanges = null,
        answerTimer = false,
        revealDocument = { id -> revealed += id; RevealOutcome.REVEALED },
        deviceStanding = null,
        deviceMoved = null,
        accountPlan = null,
        refreshAccountPlan = null,
        journey = journey,
        answerTables = AnswerTablesConfig(),
        aiNotice = false,
        sourceDating = null,
        runPromptTexts = RunPromptTexts.PRODUCTION,
        answerExport = exporter,
        jobPrompts = null,
    )

    /** The first screen state that meets [condition], within 30 seconds; fails naming [what] otherwise. */
    fun await(what: String = "the expected screen state", condition: (AskUiState) -> Boolean): AskUiState =
        runBlocking { withTimeoutOrNull(30_000) { viewModel.uiState.first(condition) } }
            ?: throw AssertionError("timed out waiting for $what; last state: ${viewModel.uiState.value}")

    /** Waits, polling, until [condition] holds, within 30 seconds; fails naming [what] otherwise. */
    fun eventually(what: String, condition: () -> Boolean) {
        // Thirty seconds in nanoseconds, measured with the monotonic clock.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            // Unlike the shared eventually, this fails with an AssertionError that names the
            // awaited thing. The condition is tested first, so one that already holds costs no
            // sleep.
            if (System.nanoTime() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Stores the lease, selects its brain, and asks [question]; returns the state once it is answered. */
    fun askAboutTheLease(question: String = "Are pets allowed in the flat?"): AskUiState {
        ask.storeDocument()
        // configureOwnKey suspends, and this helper is called from plain test code, hence
        // runBlocking.
        runBlocking { ask.configureOwnKey() }
        // The brain must reach the screen's list before it is toggled, so the toggle refers to a
        // brain the view model knows.
        await { state -> state.availableBrains.any { it.id == ask.brain } }
        // BrainToggled flips selection. Sending it when the brain is already the sole selection
        // would deselect it, hence the guard.
        if (viewModel.uiState.value.selectedBrainIds != listOf(ask.brain)) viewModel.onAction(AskAction.BrainToggled(ask.brain))
        await { it.selectedBrainIds == listOf(ask.brain) }
        return send(question)
    }

    /** Types and sends [question]; returns the state once a new answer to it is in and its run has ended. */
    fun send(question: String): AskUiState {
        // Counts assistant messages by role name before sending. For example, with one answer
        // already in the thread, the final await needs two.
        val answered = viewModel.uiState.value.messages.count { it.role.name == "ASSISTANT" }
        viewModel.onAction(AskAction.ComposerChanged(question))
        // The answer shows before the run that SendClicked launches in the scope has ended, and the
        // view model refuses the next question (RunInProgress) until it has: so the run is joined.
        val before = scope.coroutineContext.job.children.toSet()
        viewModel.onAction(AskAction.SendClicked)
        val run = scope.coroutineContext.job.children.toSet() - before
        // joinAll waits for the run itself. A null from the timeout becomes an AssertionError, so
        // a hung run fails the test instead of blocking it.
        runBlocking { withTimeoutOrNull(30_000) { run.joinAll() } } ?: throw AssertionError("timed out waiting for the run to end")
        // The answer count must rise and isRunning must be false, so the returned state already
        // reflects the finished run.
        return await { state -> !state.isRunning && state.messages.count { it.role.name == "ASSISTANT" } > answered }
    }

    override fun close() {
        scope.cancel()
        // The scope is cancelled before AskRig closes, so no view-model coroutine touches closed
        // storage.
        ask.close()
    }
}
