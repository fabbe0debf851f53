package com.dordatro.desktop.features.ask

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.agent.ModelPreflight
import com.dordatro.desktop.core.agent.prompt.RunPromptAnswer
import com.dordatro.desktop.core.agent.prompt.RunPromptChoice
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.ProviderConfigurationState
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.DordatroAi
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Local
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.OwnKey
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Unavailable
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.failureStage
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.chat.ActiveRun
import com.dordatro.desktop.core.chat.ChatExecutionError
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ChoiceSelection
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.chat.SendChatEvent
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerDegraded
import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatDayGrouping
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.export.ExportFileName
import com.dordatro.desktop.core.export.ExportRequestClassifier
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.platform.RevealOutcome
import com.dordatro.desktop.core.product.ChatTip
import com.dordatro.desktop.core.product.JobPrompt
import com.dordatro.desktop.core.reporting.NoteDelivery
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.reporting.UserNote
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.core.settings.AnswerTablesConfig
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.ContentState
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screen state for Ask. Transient state is kept per workspace, so switching workspaces and back
 * restores that workspace's composer, selection and run state. Each nullable collaborator turns
 * its feature off when null.
 */
class AskViewModel(
    private val scope: CoroutineScope,
    internal val chatRepository: ChatRepository,
    private val sendChatMessage: SendChatMessageUseCase,
    internal val brainRepository: BrainRepository,
    internal val workspaceSession: WorkspaceSession,
    private val providerSettings: AIProviderSettings,
    private val settingsStore: SettingsStore,
    private val citationPreview: CitationPreviewService,
    private val logger: Logger,
    private val clock: Clock,
    private val config: ChatConfig,
    private val aiConfiguration: WorkspaceAiConfigurationResolver?,
    private val usage: DordatroAiUsageService?,
    private val runLifecycle: RunLifecycle?,
    private val activeRun: StateFlow<ActiveRun?>?,
    private val agentPreflight: (suspend (WorkspaceId) -> ModelPreflight)?,
    /** Documents of a brain, for the selected-document scope picker. */
    internal val documentsOf: ((BrainId) -> Flow<List<Document>>)?,
    /** Document counts per brain. */
    private val documentCounts: Flow<Map<BrainId, BrainDocumentCounts>?>?,
    private val questionComing: (() -> Unit)?,
    private val warmOnEveryEntry: Boolean,
    /** Poked on every local-model change. */
    private val localState: Flow<Unit>?,
    private val localStatus: (() -> String)?,
    private val localModelName: (() -> String?)?,
    private val chatTips: StateFlow<List<ChatTip>>?,
    /** Starts the trial on demand; null when there is no in-app trial gate. */
    private val startTrial: (suspend () -> TrialStart)?,
    private val signIn: (suspend () -> Boolean)?,
    private val cancelSignIn: () -> Unit,
    private val accountChanges: Flow<Unit>?,
    private val answerTimer: Boolean,
    private val revealDocument: (suspend (DocumentId) -> RevealOutcome)?,
    /** Re-reads the account's standing. */
    private val deviceStanding: (suspend () -> DeviceStanding?)?,
    private val deviceMoved: Flow<Unit>?,
    private val accountPlan: Flow<AskAccountPlan?>?,
    private val refreshAccountPlan: (suspend () -> Unit)?,
    internal val journey: UsageReporter,
    /** Answer-table settings; disabled settings turn the table limits off. */
    answerTables: AnswerTablesConfig,
    private val aiNotice: Boolean,
    /** Resolves a grounded source's date. Null when the ask path has no date index. */
    private val sourceDating: DocumentDateRepository?,
    /** Run-prompt and terminal-line strings. */
    private val runPromptTexts: RunPromptTexts,
    /** Saves an answer's markdown. Null hides the export row. */
    private val answerExport: AnswerExporter?,
    private val jobPrompts: StateFlow<List<JobPrompt>>?,
) {
    /** The cap the answer-table renderer clamps to; null when answer tables are disabled. */
    private val tableLimits: AnswerTableLimits? = answerTables
        .takeIf { it.enabled }
        ?.let { AnswerTableLimits(it.filterFromRows, it.maxTableHeightDp) }

    /** Latest account standing. */
    internal val deviceStandingState = MutableStateFlow<DeviceStanding?>(null)

    // Keyed by workspace id. A workspace with no entry reads as a default LocalState through
    // currentLocal; entries appear only once something writes them.
    private val locals = MutableStateFlow(mapOf<WorkspaceId, LocalState>())

    private val providerState = MutableStateFlow<AskProviderState>(AskProviderState.Checking)

    // Per-turn overlays are keyed by turn id, not message id, so they attach to every message of
    // that turn; the fold below shows choices only on assistant messages.
    private val choicesByTurn = MutableStateFlow(mapOf<ChatTurnId, List<ClarificationChoice>>())

    private val scopesByTurn = MutableStateFlow(mapOf<ChatTurnId, List<DocumentId>>())

    private val partialTurns = MutableStateFlow(setOf<ChatTurnId>())

    private val uncheckedTurns = MutableStateFlow(setOf<ChatTurnId>())

    private val checkFailedTurns = MutableStateFlow(setOf<ChatTurnId>())

    // Plain field read inside the state fold, so a new value shows only when some other source
    // makes the fold run again.
    private var protectedCloud = false

    /** The resolved AI route; null until one is known. */
    private val resolvedRouteFlow = MutableStateFlow<AiRoute?>(null)

    // The transient state of the active workspace.
    private val currentLocal: Flow<LocalState> = combine(
        workspaceSession.activeWorkspace,
        locals,
    ) { workspace, all ->
        all[workspace.id] ?: LocalState()
    }

    // Without a usage service the snapshot map is always empty, so snapshotState is null. The
    // execution input is de-duplicated so the banner recomputes only when running or idle actually
    // flips.
    private val usageBannerFlow = combine(
        workspaceSession.activeWorkspace,
        usage?.snapshots ?: flowOf(emptyMap()),
        resolvedRouteFlow,
        currentLocal.map { it.visibleExecution }.distinctUntilChanged(),
    ) { workspace, snapshots, route, execution ->
        val snapshotState = snapshots[workspace.id]
        // The runtime stays null until a route is resolved, and again right after each workspace
        // switch.
        usageBannerFor(
            resolved = route,
            snapshotState = snapshotState,
            executionRunning = execution == AskExecutionState.Retrieving || execution == AskExecutionState.Generating,
        )
    }

    // flatMapLatest drops the previous workspace's thread, count and preview observers on every
    // switch.
    private val threadsFlow: Flow<Triple<List<ChatThread>, Map<ChatThreadId, Int>, Map<ChatThreadId, String>>> =
        workspaceSession.activeWorkspace.flatMapLatest { workspace ->
            combine(
                chatRepository.observeThreads(workspace.id),
                chatRepository.observeCitedSourceCounts(workspace.id),
                chatRepository.observeLatestAnswerPreviews(),
            ) { threads, counts, previews -> Triple(threads, counts, previews) }
        }

    private val pinLimitReached = MutableStateFlow(false)

    // Brains are paired with the workspace they were read for, so the pruning in init writes to
    // that workspace even if the active one has changed since.
    private val brainsWithWorkspace: Flow<Pair<WorkspaceId, List<Brain>>> = workspaceSession.activeWorkspace
        .flatMapLatest { workspace ->
            brainRepository.observeBrains(workspace.id)
                .map { brains -> workspace.id to brains }
        }

    private val brainsOrUnknown: Flow<List<Brain>?> = workspaceSession.activeWorkspace.flatMapLatest { workspace ->
        brainRepository.observeBrains(workspace.id)
    }

    // Null means counts are unknown, which differs from 0. Brains missing from the map count as 0:
    // with A and B selected, A totalling 3 and B absent, the count is 3.
    private val scopeDocumentCountFlow: Flow<Int?> = combine(
        currentLocal.map { it.selectedBrainIds }.distinctUntilChanged(),
        documentCounts ?: flowOf(null),
    ) { selectedBrainIds, counts ->
        counts?.let { byBrain -> selectedBrainIds.sumOf { byBrain[it]?.total ?: 0 } }
    }

    private val documentsFlow: Flow<List<Document>> = currentLocal
        .map { it.selectedBrainIds }
        .distinctUntilChanged()
        .flatMapLatest { brainIds ->
            val source = documentsOf
            // combine over an empty list of flows completes without emitting, so an empty
            // selection must be answered with an explicit empty list or the documents would never
            // update.
            if (source == null || brainIds.isEmpty()) flowOf(emptyList())
            else combine(brainIds.map { source(it) }) { lists -> lists.flatMap { it } }
        }

    // No selected thread yields an empty list rather than null, so the message area counts as
    // loaded instead of loading.
    private val messagesFlow: Flow<List<ChatMessageWithCitations>?> = currentLocal
        .map { it.selectedThreadId }
        .distinctUntilChanged()
        .flatMapLatest { threadId ->
            if (threadId == null) flowOf(emptyList())
            else chatRepository.observeMessages(threadId)
        }

    private val feedbackFlow: Flow<Map<ChatMessageId, AnswerFeedback>> = currentLocal
        .map { it.selectedThreadId }
        .distinctUntilChanged()
        .flatMapLatest { threadId ->
            if (threadId == null) flowOf(emptyMap())
            else chatRepository.observeFeedback(threadId)
        }

    // Pruned in init to the turns still present in the selected thread.
    private var degradedByTurn: Map<ChatTurnId, String> = emptyMap()

    // If reading settings fails, inline citations fall back to shown.
    private val showInlineCitations: Flow<Boolean> = settingsStore.settings
        .map { it.showInlineCitations }
        .catch { emit(true) }
        .distinctUntilChanged()

    // Folds every source into the single screen state, one layer at a time.
    val uiState: StateFlow<AskUiState> = combine(
        threadsFlow,
        messagesFlow.combine(choicesByTurn) { messages, choices -> messages to choices },
        brainsOrUnknown,
        currentLocal,
        providerState,
    ) { threadsWithCounts, messagesWithChoices, brainsOrNull, localState, provider ->
        val (messagesOrNull, choices) = messagesWithChoices
        // Triple order is threads, grounded-citation counts, previews, as built in threadsFlow.
        val (threads, citedByThread, previews) = threadsWithCounts
        // Null sources are drawn as empty lists here, while contentState below still gets the raw
        // nullable value so it can tell loading apart from empty.
        val messages = messagesOrNull ?: emptyList()
        val brains = brainsOrNull ?: emptyList()
        val brainNamesById = brains.associate { it.id to it.name }
        AskUiState(
            threads = threads.map { thread ->
                val ids = thread.currentScope?.brainScope?.brainIds ?: emptyList()
                // Arguments are positional; swapping the two id-based lists or the two timestamps
                // would still compile.
                ThreadListItem(
                    thread.id,
                    thread.title,
                    ids,
                    ids.mapNotNull { brainNamesById[it] },
                    citedByThread[thread.id] ?: 0,
                    thread.updatedAt,
                    ChatDayGrouping.of(thread.updatedAt, clock.instant(), clock.zone),
                    previews[thread.id],
                )
            },
            selectedThreadId = localState.selectedThreadId,
            messages = messages.map { item ->
                val isAssistant = item.message.role == ChatRole.ASSISTANT
                // Passages are looked up by message id; hidden details and timings by turn id, and
                // only for assistant messages.
                AskMessageItem(
                    item.message.id,
                    item.message.turnId,
                    item.message.role,
                    item.message.content,
                    item.citations,
                    (choices[item.message.turnId] ?: emptyList()).takeIf { isAssistant } ?: emptyList(),
                    localState.passages[item.message.id] ?: emptyList(),
                    localState.hiddenDetails[item.message.turnId].takeIf { isAssistant },
                    presentation = item.presentation,
                    timing = localState.answerTimings[item.message.turnId].takeIf { isAssistant },
                )
            },
            messagesContent = contentState(messagesOrNull),
            availableBrains = brains.map { brain ->
                ScopeBrainItem(brain.id, brain.name, brain.id in localState.selectedBrainIds)
            },
            brainsContent = contentState(brainsOrNull),
            composerText = localState.composerText,
            executionState = localState.visibleExecution,
            currentAssistantDraft = localState.currentAssistantDraft,
            operationError = localState.operationError,
            providerState = provider,
            dialog = localState.dialog,
            citationPopover = localState.citationPopover,
            sourcesFor = localState.sourcesFor,
            retrievalSummaries = localState.retrievalSummaries,
            // Only the visible thread shows its run.
            activity = localState.activity?.takeIf { it.threadId == localState.selectedThreadId },
            workspaceRunActive = localState.running,
            routeBadge = routeBadge(provider),
            route = routeSummary(provider),
            failedTiming = (localState.visibleExecution as? AskExecutionState.Failed)
                ?.retryTurnId
                ?.let { localState.answerTimings[it] },
            sourceDatings = localState.sourceDatings,
            runningThreadId = localState.activity?.threadId?.takeIf { localState.running },
            trialGate = localState.trialGate,
            signInGate = localState.signInGate,
            coach = localState.coach,
            growPrompt = localState.growPrompt,
            runPrompt = localState.runPrompt?.takeIf { it.threadId == localState.selectedThreadId },
            firstRunSample = localState.firstRunSample,
            protectedCloud = protectedCloud,
        )
    }
        .combine(usageBannerFlow) { state, banner -> state.copy(usageBanner = banner) }
        .combine(
            chatRepository.observeChatPins().combine(pinLimitReached) { pins, limitReached -> pins to limitReached },
        ) { state, (pins, limitReached) ->
            state.copy(chatPins = pins, pinLimitReached = limitReached)
        }
        .combine(activeRun ?: flowOf(null)) { state, run -> state.copy(workspaceRunActive = state.workspaceRunActive || run != null) }
        .combine(
            documentsFlow.combine(currentLocal) { documents, local -> documents to local.selectedDocumentIds },
        ) { state, (documents, selectedDocumentIds) ->
            state.copy(availableDocuments = documents.map { it.toScopeItem(it.id in selectedDocumentIds) })
        }
        .combine(workspaceSession.activeWorkspace) { state, workspace ->
            val personal = workspace.type == WorkspaceType.PERSONAL
            // The trial is offered only in a personal workspace and only when a trial starter was
            // supplied.
            state.copy(personalWorkspace = personal, trialOffered = personal && startTrial != null)
        }
        .combine(scopeDocumentCountFlow) { state, count -> state.copy(scopeDocumentCount = count) }
        .combine(scopesByTurn) { state, scopes -> state.copy(turnScopes = scopes) }
        .combine(partialTurns.combine(uncheckedTurns, ::Pair)) { state, (partial, unchecked) ->
            state.copy(
                messages = state.messages.map { item ->
                    item.copy(partial = item.turnId in partial, notChecked = item.turnId in unchecked)
                },
            )
        }
        .combine(checkFailedTurns) { state, failed ->
            state.copy(messages = state.messages.map { item -> item.copy(checkFailed = item.turnId in failed) })
        }
        .combine(feedbackFlow) { state, feedback ->
            state.copy(messages = state.messages.map { item -> item.copy(feedback = feedback[item.id]) })
        }
        .combine(journey.notes.delivery.combine(journey.notes.leftToday, ::Pair)) { state, (delivery, leftToday) ->
            state.copy(feedbackNotes = FeedbackNotesUi(delivery, leftToday))
        }
        .combine(deviceStandingState) { state, standing -> state.copy(deviceStanding = standing) }
        .combine(accountPlan ?: flowOf(null)) { state, plan -> state.copy(accountPlan = plan) }
        .combine(showInlineCitations) { state, show ->
            state.copy(
                showInlineCitations = show,
                answerTables = tableLimits,
                showAiNotice = aiNotice,
                showRunTimer = answerTimer,
            )
        }
        .combine(jobPrompts ?: flowOf(emptyList())) { state, jobs ->
            state.copy(startJobs = jobs.mapNotNull(::jobCard), canSaveDocument = answerExport != null)
        }
        .stateIn(scope, SharingStarted.Eagerly, AskUiState(answerTables = tableLimits, showAiNotice = aiNotice))

    // Each collector below runs in the given scope for as long as that scope lives.
    init {
        deviceMoved?.let { moves ->
            scope.launch {
                moves.collect {
                    // With no standing reader, moves are ignored and the last known standing
                    // stays.
                    val standing = try {
                        deviceStanding?.invoke()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logger.info("ask_device_standing_unavailable", "cause" to e::class.simpleName)
                        null
                    } ?: return@collect
                    deviceStandingState.value = standing
                }
            }
        }
        // First provider check, so the state leaves Checking without waiting for a workspace,
        // local-model or account event.
        refreshProviderState()
        scope.launch {
            // collectLatest drops a pruning pass still running when a newer message list arrives.
            messagesFlow.filterNotNull().collectLatest { messages ->
                val turns = messages.mapTo(mutableSetOf()) { it.message.turnId }
                // Keeps degraded notes only for turns of the current thread, so the map cannot
                // grow across threads.
                degradedByTurn = degradedByTurn.filterKeys { it in turns }
                LoadTurnDataAction(this@AskViewModel).run(messages)
            }
        }
        scope.launch {
            workspaceSession.activeWorkspace.collect {
                // Cleared before the re-check so the usage banner never uses the previous
                // workspace's runtime.
                resolvedRouteFlow.value = null
                refreshProviderState()
            }
        }
        scope.launch {
            // Drops selected brains that no longer exist in the workspace.
            brainsWithWorkspace.collect { (workspaceId, brains) ->
                val present = brains.mapTo(mutableSetOf()) { it.id }
                // update retries the lambda if locals changes concurrently, so the lambda must
                // stay free of side effects.
                locals.update { all ->
                    val local = all[workspaceId] ?: return@update all
                    // Selected brain ids that are no longer among the workspace's brains are
                    // removed; all other fields are kept.
                    all + (workspaceId to local.copy(
                        selectedBrainIds = local.selectedBrainIds.filter { it in present },
                    ))
                }
            }
        }
        // Every local-model change re-checks the provider, since local status and model name feed
        // into it.
        localState?.let { changes ->
            scope.launch {
                changes.collect { refreshProviderState() }
            }
        }
        accountChanges?.let { changes ->
            scope.launch {
                // Sign-in or account changes can alter which provider is usable, so the check is
                // rerun.
                changes.collect { refreshProviderState() }
            }
        }
    }

    // Read from the session on every access, so it always follows the currently active workspace.
    internal val activeWorkspaceId: WorkspaceId get() = workspaceSession.activeWorkspace.value.id

    // Writes go through to resolvedRouteFlow, so anything observing the flow sees every change.
    private var resolvedRoute: AiRoute?

        get() = resolvedRouteFlow.value

        set(value) { resolvedRouteFlow.value = value }

    // Returns null until the provider is Ready and a turn has resolved a route. For a local route
    // with a known model name, the label reads "This computer · <model>".
    private fun routeBadge(provider: AskProviderState): String? {
        if (provider !is AskProviderState.Ready) return null
        val route = resolvedRoute ?: return null
        val label = when (route) {
            AiRoute.DORDATRO_AI -> "Dordatro AI"
            AiRoute.LOCAL -> localModelName?.invoke()?.let { "This computer \u00b7 $it" }
                ?: "This computer"
            AiRoute.OWN_KEY -> ownKeyLabel ?: "My Own AI Account"
        }
        return Strings.askRouteBadge(label)
    }

    /** Badge text for the current own-key route. */
    private var ownKeyLabel: String? = null

    // Provider and model of the current own key, for the route summary.
    private var ownKeyProvider: String? = null

    private var ownKeyModel: String? = null

    // Passing null clears all three fields. The model falls back to modelId when modelName is
    // missing. The badge needs a providerName, otherwise ownKeyLabel stays null and the badge
    // shows the generic text.
    private fun rememberOwnKey(own: WorkspaceAiConfiguration.OwnKey?) {
        ownKeyProvider = own?.providerName
        ownKeyModel = own?.let { it.modelName ?: it.modelId }
        ownKeyLabel = own?.let { key ->
            key.providerName?.let { Strings.askOwnKeyBadge(it, key.modelName ?: key.modelId) }
        }
    }

    private fun routeSummary(provider: AskProviderState): AiRouteSummary? {
        if (provider !is AskProviderState.Ready) return null
        // Returns null when no turn has resolved a route yet.
        return when (resolvedRoute ?: return null) {
            AiRoute.LOCAL -> AiRouteSummary(true, null, localModelName?.invoke())
            AiRoute.DORDATRO_AI -> AiRouteSummary(false, "Dordatro AI", null)
            AiRoute.OWN_KEY -> AiRouteSummary(false, ownKeyProvider, ownKeyModel)
        }
    }

    // A workspace with no stored entry reads as a fresh LocalState. Nothing is stored until an
    // update happens.
    internal fun localFor(workspaceId: WorkspaceId): LocalState = locals.value[workspaceId] ?: LocalState()

    /**
     * Reveals the document behind an answer's citation. Does nothing when no
     * reveal is available or the citation has no source.
     */
    private fun revealCitedDocument(workspaceId: WorkspaceId, messageId: ChatMessageId, ordinal: Int) {
        val reveal = revealDocument ?: return
        // Quits quietly if the message is no longer in the UI state or no citation has this
        // ordinal.
        val message = uiState.value.messages.firstOrNull { it.id == messageId } ?: return
        val source = message.citations?.firstOrNull { it.ordinal == ordinal }?.source ?: return
        val documentId = source.documentId
        // The reveal is suspending, so it runs on the view model's scope instead of blocking the
        // caller.
        scope.launch {
            RevealCitedDocumentAction(reveal, documentId.value, this@AskViewModel, workspaceId).run()
        }
    }

    /** A new chat gets a fresh token; a running turn keeps its execution state. */
    internal fun newChat(state: LocalState): LocalState =
        if (state.running) {
            // A running turn keeps its execution and failure, so the in-flight turn is not reset.
            // Only the chat identity changes. The fresh random seed makes two new chats in a row
            // differ even though both have a null thread.
            state.copy(selectedThreadId = null, tipSeed = Random.nextLong())
        } else {
            state.copy(
                selectedThreadId = null,
                tipSeed = Random.nextLong(),
                executionState = AskExecutionState.Idle,
                operationError = null,
            )
        }

    // Returns null when the prompt id maps to no known Job.
    private fun jobCard(prompt: JobPrompt): JobCardItem? =
        UsageEvent.Job.of(prompt.id)?.let { JobCardItem(it, prompt.title, prompt.description) }

    private fun openJobPrompt(workspaceId: WorkspaceId, action: AskAction.JobPromptClicked) {
        // Without a prompt list or a prompt for this job code, nothing is tracked and no chat
        // opens.
        val prompt = jobPrompts?.value?.firstOrNull { it.id == action.job.code } ?: return
        questionArriving()
        journey.track(UsageEvent.JobPromptOpened(action.job, action.from))
        // Only a click from HOME dismisses the open run prompt.
        if (action.from == UsageEvent.JobSource.HOME) dismissOpenRunPrompt(workspaceId)
        updateLocal(workspaceId) {
            newChat(it).copy(composerText = prompt.prompt)
        }
    }

    private fun openHomeQuestion(workspaceId: WorkspaceId, text: String) {
        val question = text.trim()
        // A blank question still starts a new chat with an empty draft and is tracked as empty. It
        // just does not count as an arriving question.
        if (question.isNotEmpty()) questionArriving()
        journey.track(UsageEvent.HomeAskSubmitted(question.isNotEmpty()))
        dismissOpenRunPrompt(workspaceId)
        updateLocal(workspaceId) {
            newChat(it).copy(composerText = question)
        }
    }

    /** The job whose prompt the question starts with, if any. */
    private fun jobOf(question: String): UsageEvent.Job? =
        jobPrompts?.value?.firstOrNull { question.startsWith(it.prompt) }?.let { UsageEvent.Job.of(it.id) }

    /**
     * Treats the message as a request to save the latest answer as a document.
     * Returns false when exporting is unavailable or the message is no such request.
     */
    private fun openSaveDocumentIfAsked(workspaceId: WorkspaceId, message: String): Boolean {
        if (answerExport == null) return false
        val request = ExportRequestClassifier.classify(message) ?: return false
        // The latest assistant message that offers no choices counts as the answer to export.
        val answer = uiState.value.messages.lastOrNull { it.role == ChatRole.ASSISTANT && it.choices.isEmpty() }
        logger.info(
            "ask_export_request",
            "rule" to request.rule,
            "rulesVersion" to request.rulesVersion,
            "answer" to (answer != null),
        )
        // With no answer to export, the draft is still cleared and a flag records the attempt. The
        // method returns true either way, so the message is never sent as a normal chat turn.
        if (answer == null) {
            updateLocal(workspaceId) { it.copy(composerText = "", operationError = AskUiError.NoAnswerToSave) }
        } else {
            updateLocal(workspaceId) { it.copy(composerText = "") }
            openSaveDocument(workspaceId, answer.id, UsageEvent.ExportSource.CHAT, request.asksForPdf)
        }
        return true
    }

    /** Opens the save document panel for an assistant answer. */
    private fun openSaveDocument(
        workspaceId: WorkspaceId,
        messageId: ChatMessageId,
        from: com.dordatro.desktop.core.reporting.UsageEvent.ExportSource,
        askedForPdf: Boolean = false,
    ) {
        // Without an exporter the save panel is never opened, so no later save step runs
        // without one.
        if (answerExport == null) return
        // Only an assistant message can be saved; an unknown id or a user message makes this a
        // no-op.
        val answer =
            uiState.value.messages.firstOrNull {
                it.id == messageId && it.role == ChatRole.ASSISTANT
            } ?: return
        // A turn with no question still gets a title, built from an empty question.
        val question = questionOf(answer.turnId).orEmpty()
        val title = ExportFileName.titleFrom(question)
        scope.launch {
            val includeSources = settingsStore.get().exportIncludeSources
            val saveDocument =
                AskDialogState.SaveDocument(
                    messageId = messageId,
                    title = title,
                    includeSources = includeSources,
                    askedForPdf = askedForPdf,
                    from = from,
                )
            // The save panel replaces whatever dialog was open in that workspace.
            updateLocal(workspaceId) { it.copy(dialog = saveDocument) }
        }
    }

    /**
     * Applies [transform] to the open save document panel, if it is showing; a no-op
     * once it is gone.
     */
    internal fun updateSaveDocument(
        workspaceId: WorkspaceId,
        transform: (AskDialogState.SaveDocument) -> AskDialogState.SaveDocument,
    ) = updateLocal(workspaceId) { state ->
        val panel = state.dialog as? AskDialogState.SaveDocument
        // When another dialog or none is showing, the state is returned unchanged.
        if (panel == null) state else state.copy(dialog = transform(panel))
    }

    /** Saves the answer of the open save document panel to a file. */
    private fun saveDocument(workspaceId: WorkspaceId) {
        val export = answerExport ?: return
        val panel = localFor(workspaceId).dialog as? AskDialogState.SaveDocument ?: return
        // A panel that cannot save yet, or that already holds a saved file, never starts
        // another save.
        if (!panel.canSave || panel.savedFile != null) return
        val answer = uiState.value.messages.firstOrNull { it.id == panel.messageId } ?: return
        // Update the panel synchronously, before launching the coroutine, so a second
        // request cannot start the save twice.
        updateSaveDocument(workspaceId) { saveDocumentSaving(it) }
        scope.launch {
            SaveDocumentAction(panel, answer, export, this@AskViewModel, workspaceId).run()
        }
    }

    /** Runs [show] on the file saved from the open save document panel, if any. */
    private fun showSavedDocument(
        workspaceId: WorkspaceId,
        show: suspend (AnswerExporter, Path) -> Boolean,
    ) {
        val export = answerExport ?: return
        // Nothing happens until a save has produced a file.
        val file = (localFor(workspaceId).dialog as? AskDialogState.SaveDocument)?.savedFile ?: return
        scope.launch { this@AskViewModel.showSavedDocumentBody(show, export, file, workspaceId) }
    }

    /** Applies [transform] to the given workspace's local state. */
    internal fun updateLocal(
        workspaceId: WorkspaceId,
        transform: (LocalState) -> LocalState,
    ) {
        // MutableStateFlow.update retries on contention, so transform may run more than once
        // and must not have side effects.
        locals.update { current ->
            val local = current[workspaceId] ?: LocalState()
            // A missing entry is filled with the defaults before transform, and the result is
            // always stored back.
            current + (workspaceId to transform(local))
        }
    }

    /**
     * Drops the decrypted content held in the local state of every workspace other
     * than [activeWorkspaceId], so it does not linger in memory.
     */
    internal fun dropStaleExcerpts(activeWorkspaceId: WorkspaceId) {
        // The active workspace and entries without decrypted content keep the same instance,
        // so only stale workspaces change.
        locals.update { current ->
            current.mapValues { (id, local) ->
                if (id == activeWorkspaceId || !local.holdsDecryptedContent()) {
                    local
                } else {
                    // Only the content fields are cleared; scope, run state and draft are
                    // kept.
                    local.copy(
                        passages = emptyMap(),
                        citationPopover = null,
                        hiddenDetails = emptyMap(),
                        // Close a panel that holds decrypted text; other dialogs stay.
                        dialog =
                            when (val d = local.dialog) {
                                is AskDialogState.Hidden, is AskDialogState.SaveDocument -> null
                                else -> d
                            },
                    )
                }
            }
        }
    }

    /** Whether this workspace's local state holds decrypted content worth dropping. */
    private fun LocalState.holdsDecryptedContent(): Boolean =
        passages.isNotEmpty() ||
            citationPopover != null ||
            hiddenDetails.isNotEmpty() ||
            dialog is AskDialogState.Hidden ||
            dialog is AskDialogState.SaveDocument

    /** Pre-selects a single brain for the Ask scope. */
    fun preselectBrain(brainId: BrainId) = preselectBrains(listOf(brainId))

    /** Pre-selects several brains at once for the Ask scope. */
    fun preselectBrains(brainIds: List<BrainId>) {
        scope.launch { runPreselectBrains(brainIds) }
    }

    /**
     * Scopes Ask to a single document within a brain. If the brain belongs to a
     * workspace other than the active one, it switches to that workspace first, then
     * applies the scope there.
     */
    fun preselectDocument(
        brainId: BrainId,
        documentId: DocumentId,
    ) {
        scope.launch {
            // Resolve the owning workspace from the brain, switching first if it
            // lives elsewhere.
            val brain = runCatching { brainRepository.getBrain(brainId) }.getOrNull() ?: return@launch
            if (brain.workspaceId != activeWorkspaceId) {
                // If the switch fails, the scope is not applied, so it never lands on a
                // workspace that did not become active.
                runCatching { workspaceSession.switchTo(brain.workspaceId) }.onFailure { return@launch }
            }
            // An in-flight run keeps its execution state and draft.
            dismissOpenRunPrompt(brain.workspaceId)
            // The scope is written to the brain's workspace, which after a successful switch
            // is the active one.
            updateLocal(brain.workspaceId) {
                it.copy(
                    selectedBrainIds = listOf(brainId),
                    selectedDocumentIds = listOf(documentId),
                    executionState = if (it.running) it.executionState else AskExecutionState.Idle,
                    currentAssistantDraft = if (it.running) it.currentAssistantDraft else null,
                )
            }
        }
    }
    

    /** Routes each [AskAction] to its state change or side effect. */
    fun onAction(action: AskAction) {
        // The workspace is read once, so the coroutines launched below act on the workspace that
        // was active when the action arrived, even if the active workspace changes before they
        // finish.
        val ws = activeWorkspaceId
        when (action) {
            is AskAction.ComposerChanged -> {
                // Real text in the composer signals that a question is on its way.
                if (action.text.isNotBlank()) questionComing?.invoke()
                updateLocal(ws) { composerChanged(action, it) }
            }
            AskAction.SendClicked -> send()
            AskAction.StopClicked -> stop()
            AskAction.RetryClicked -> retry()
            is AskAction.TryAgainClicked ->
                tryAgain(action.turnId)
            is AskAction.DoubleCheckClicked ->
                tryAgain(action.turnId, doubleCheck = true)
            is AskAction.AnswerRated ->
                rateAnswer(action.messageId, action.rating)
            is AskAction.AnswerFeedbackReasonPicked ->
                pickFeedbackReason(action.messageId, action.reason)
            is AskAction.AnswerFeedbackNoteSent ->
                sendFeedbackNote(action.messageId, action.text)
            AskAction.NewChatClicked -> startNewChat(ws)
            is AskAction.SaveDocumentClicked ->
                openSaveDocument(ws, action.messageId, action.from)
            is AskAction.SaveDocumentTitleChanged ->
                updateSaveDocument(ws) { saveDocumentTitleChanged(action, it) }
            is AskAction.SaveDocumentSourcesToggled ->
                updateSaveDocument(ws) { saveDocumentSourcesToggled(action, it) }
            AskAction.SaveDocumentConfirmed -> saveDocument(ws)
            AskAction.SavedDocumentOpenClicked -> showSavedDocument(ws) { jobs, path ->
                jobs.open(path)
            }
            AskAction.SavedDocumentRevealClicked -> showSavedDocument(ws) { jobs, path ->
                jobs.reveal(path)
            }
            is AskAction.JobPromptClicked -> openJobPrompt(ws, action)
            is AskAction.HomeQuestionEntered -> openHomeQuestion(ws, action.text)
            AskAction.QuestionComing -> questionArriving()
            is AskAction.ThreadSelected -> selectThread(action.id)
            is AskAction.BrainToggled -> toggleBrain(action.id)
            is AskAction.DocumentToggled -> toggleDocument(action.id)
            AskAction.DocumentSelectionCleared -> {
                // Clearing the documents also lifts the limit to selected documents, so the
                // thread's scope is not left limited to an empty set.
                updateLocal(ws) { documentScopeCleared(it) }
                persistThreadScope(ws)
            }
            is AskAction.RenameThreadClicked -> {
                // If the id is not in the current thread list, no dialog opens.
                val thread = uiState.value.threads.find { it.id == action.id }
                if (thread != null) updateLocal(ws) { it.copy(dialog = AskDialogState.RenameThread(thread.id, thread.title)) }
            }
            is AskAction.RenameThreadConfirmed -> scope.launch {
                runCatchingChat(ws) { renameThreadConfirmed(action) }
                // The dialog closes once the rename attempt has run.
                updateLocal(ws) { it.copy(dialog = null) }
            }
            is AskAction.DeleteThreadClicked -> {
                val thread = uiState.value.threads.find { it.id == action.id }
                if (thread != null) updateLocal(ws) { it.copy(dialog = AskDialogState.ConfirmDeleteThread(thread.id, thread.title)) }
            }
            is AskAction.RunPromptAnswered -> answerRunPrompt(ws, action.promptId, action.choice)
            is AskAction.DeleteThreadConfirmed -> scope.launch {
                // Dismiss any open run prompt before its thread goes away.
                dismissOpenRunPrompt(ws)
                // Cancel an in-flight run over this thread before the thread is deleted.
                val running = localFor(ws).executionState
                // The cancel check applies only while a run is retrieving or generating. In any
                // other state the thread is deleted directly.
                if (running is AskExecutionState.Retrieving ||
                    running is AskExecutionState.Generating
                ) {
                    // Only a run over the thread being deleted is cancelled. A run over another
                    // thread keeps going, and nothing is cancelled when runLifecycle is null.
                    if (localFor(ws).runThreadId == action.id) {
                        runLifecycle?.beforeTransition(ws, LifecycleCancelReason.THREAD_DELETED)
                    }
                }
                runCatchingChat(ws) { deleteThreadConfirmed(action) }
                // The selection is cleared only when the deleted thread was the selected one. Any
                // other selection is kept.
                updateLocal(ws) { state ->
                    state.copy(
                        dialog = null,
                        selectedThreadId = if (state.selectedThreadId == action.id) null else state.selectedThreadId,
                    )
                }
            }
            is AskAction.CitationClicked -> openCitation(action)
            is AskAction.SourcesOpened -> {
                updateLocal(ws) { it.copy(sourcesFor = action.messageId) }
                loadSourceDatings(ws, action.messageId)
            }
            AskAction.SourcesClosed ->
                updateLocal(ws) { it.copy(sourcesFor = null) }
            is AskAction.RevealDocumentClicked ->
                revealCitedDocument(ws, action.messageId, action.ordinal)
            AskAction.DialogDismissed -> updateLocal(ws) {
                it.copy(dialog = null)
            }
            is AskAction.ChatPinToggled -> scope.launch {
                val outcome = runCatching {
                    chatRepository.setChatPinned(action.brainId, action.threadId, action.pinned)
                }.getOrNull()
                // A failed call gives a null outcome, so a failure clears the notice just as any
                // outcome other than LimitReached does.
                pinLimitReached.value = outcome == ChatPinOutcome.LimitReached
            }
            AskAction.PinNoticeDismissed -> pinLimitReached.value = false
            is AskAction.HiddenDetailsClicked ->
                updateLocal(ws) { hiddenDetailsOpened(action, it) }
            // Dismissing an error sends the view back to idle.
            AskAction.ErrorDismissed ->
                updateLocal(ws) { it.copy(executionState = AskExecutionState.Idle) }
            AskAction.ProviderStateRefreshRequested -> refreshProviderState()
            // This records the banner shown now. Nothing happens when no banner is showing.
            AskAction.UsageBannerDismissed ->
                uiState.value.usageBanner?.let { banner ->
                    updateLocal(ws) { usageBannerDismissed(banner, it) }
                }
            is AskAction.FirstRunStarted -> startFirstRun(action)
            AskAction.StartTrialClicked -> scope.launch { startTrialAndSend() }
            AskAction.TrialGateDismissed -> updateLocal(ws) { it.copy(trialGate = null) }
            AskAction.SignInClicked -> scope.launch { signInAndContinue() }
            AskAction.ReopenSignIn -> scope.launch { reopenSignIn() }
            AskAction.CancelSignIn -> cancelSignInAttempt()
            // An upgrade click is tracked only while the run has failed and limitUpgradeFor yields
            // a value for that error.
            AskAction.LimitUpgradeClicked -> {
                (localFor(ws).executionState as? AskExecutionState.Failed)
                    ?.let { uiState.value.limitUpgradeFor(it.error) }
                    ?.let { m -> journey.track(UsageEvent.AskLimitUpgradeClicked(m)) }
            }
            AskAction.SignInGateDismissed -> updateLocal(ws) { it.copy(signInGate = null) }
            AskAction.CoachDismissed -> updateLocal(ws) { it.copy(coach = null) }
            AskAction.GrowPromptAddFolder -> { journey.track(UsageEvent.BrainGrowPromptClicked); updateLocal(ws) { it.copy(growPrompt = null) } }
            AskAction.GrowPromptDismissed -> updateLocal(ws) { it.copy(growPrompt = null) }
            is AskAction.ChoiceSelected -> pickChoice(action)
        }
    }

    internal suspend fun initializeScopeSelection(workspaceId: WorkspaceId) {
        // Runs once per workspace; later calls keep the user's picks.
        if (localFor(workspaceId).scopeInitialized) return
        // A failed load counts as no Brains, so every stored selection is filtered away and
        // nothing is preselected.
        val availableIds = runCatching { brainRepository.observeBrains(workspaceId).first().map { it.id } }
            .getOrDefault(emptyList())
        val settings = settingsStore.get()
        // Restore the last used Brains that still exist; a single Brain is picked on its own.
        val storedSelection = settings.lastUsedScopeBrainIds
            .map(::BrainId)
            .filter { it in availableIds }
        // Stored Brains win over the single-Brain default. For example, stored [a, b] with
        // available [b, c] gives [b]; nothing stored with available [c] gives [c]; nothing stored
        // with [b, c] gives nothing.
        val initial = when {
            storedSelection.isNotEmpty() -> storedSelection
            availableIds.size == 1 -> availableIds
            else -> emptyList()
        }
        updateLocal(workspaceId) { state ->
            state.copy(
                selectedBrainIds = initial,
                selectedDocumentIds = emptyList(),
                scopeInitialized = true,
            )
        }
    }

    private fun toggleBrain(brainId: BrainId) {
        // Read once so the update and the persist target the same workspace.
        val workspaceId = activeWorkspaceId
        updateLocal(workspaceId) { state ->
            val currentBrains = if (brainId in state.selectedBrainIds) {
                state.selectedBrainIds - brainId
            } else {
                state.selectedBrainIds + brainId
            }
            val currentBrainIds = currentBrains.toSet()
            // Documents stay selected only while their Brain does. A selected document missing
            // from availableDocuments is dropped as well.
            val currentDocuments = state.selectedDocumentIds.filter { documentId ->
                uiState.value.availableDocuments.any { it.id == documentId && it.brainId in currentBrainIds }
            }
            state.copy(
                selectedBrainIds = currentBrains,
                selectedDocumentIds = currentDocuments,
            )
        }
        persistThreadScope(workspaceId)
    }

    private fun toggleDocument(documentId: DocumentId) {
        val workspaceId = activeWorkspaceId
        val document = uiState.value.availableDocuments.firstOrNull { it.id == documentId } ?: return
        // Read before the update so the readiness check applies to the state the user saw.
        val isSelected = documentId in localFor(workspaceId).selectedDocumentIds
        // A document that is not ready can be deselected but not selected.
        if (!isSelected && !document.ready) return
        updateLocal(workspaceId) { state ->
            val currentDocuments = if (documentId in state.selectedDocumentIds) {
                state.selectedDocumentIds - documentId
            } else {
                state.selectedDocumentIds + documentId
            }
            state.copy(selectedDocumentIds = currentDocuments)
        }
        persistThreadScope(workspaceId)
    }

    internal fun pruneScopeSelection(workspaceId: WorkspaceId, availableBrains: Set<BrainId>) {
        val local = locals.value[workspaceId] ?: return
        // Before initialization there is nothing to prune; initializeScopeSelection filters
        // against the current Brains itself.
        if (!local.scopeInitialized) return
        val brains = local.selectedBrainIds.filter { it in availableBrains }
        // The filter can only remove, so an equal size means no Brain disappeared and the update
        // is skipped.
        if (brains.size == local.selectedBrainIds.size) return
        val brainSet = brains.toSet()
        val documents = uiState.value.availableDocuments
            .filter { it.id in local.selectedDocumentIds && it.brainId in brainSet }
            .map { it.id }
        updateLocal(workspaceId) { it.copy(selectedBrainIds = brains, selectedDocumentIds = documents) }
    }

    private fun scopeOf(local: LocalState): AgentKnowledgeScope? {
        if (local.selectedBrainIds.isEmpty()) return null
        // An empty document selection is passed as null, not as an empty list.
        return AgentKnowledgeScope.Brain(
            BrainScope.of(local.selectedBrainIds),
            local.selectedDocumentIds.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Stores the current picker scope on the open Thread. Does nothing when no
     * Thread is open or no Brain is selected.
     */
    private fun persistThreadScope(workspaceId: WorkspaceId) {
        val local = localFor(workspaceId)
        val threadId = local.selectedThreadId ?: return
        // With no Brain selected nothing is written, so clearing every Brain leaves the Thread's
        // stored scope as it was.
        val next = scopeOf(local) ?: return
        scope.launch { runCatchingChat(workspaceId) { persistThreadScope(threadId, next) } }
    }

    private fun selectThread(threadId: ChatThreadId) {
        val workspaceId = activeWorkspaceId
        // Reselecting the open Thread neither reloads it nor dismisses its prompt.
        if (localFor(workspaceId).selectedThreadId == threadId) return
        dismissOpenRunPrompt(workspaceId)
        updateLocal(workspaceId) { it.copy(selectedThreadId = threadId) }
        scope.launch { loadSelectedThread(workspaceId, threadId) }
    }

    /** Applies the switch to [threadId] ([selectThreadState]), then mirrors the Thread's stored scope. */
    private suspend fun loadSelectedThread(workspaceId: WorkspaceId, threadId: ChatThreadId) {
        updateLocal(workspaceId) { selectThreadState(threadId, it) }
        SelectThreadAction(workspaceId, this, threadId).run()
    }

    /**
     * An intent to ask has appeared. Notifies [questionComing] only when
     * [warmOnEveryEntry] is set.
     */
    private fun questionArriving() {
        if (warmOnEveryEntry) questionComing?.invoke()
    }

    /**
     * Send now (Enter): sends the composer text, unless it asks to save a
     * document, in which case that flow opens instead.
     */
    private fun send() {
        val raw = localFor(activeWorkspaceId).composerText
        // The save-document check runs first; when it opens, the text is not sent.
        if (openSaveDocumentIfAsked(activeWorkspaceId, raw)) return
        sendQuestion(raw, true)
    }

    /** The assistant answer with [messageId], if any. */
    private fun ratedAnswer(messageId: ChatMessageId): AskMessageItem? = uiState.value.messages
        .firstOrNull { it.id == messageId && it.role == ChatRole.ASSISTANT }

    /**
     * Rates [messageId] from the message row, saving the rating with no reason
     * or note. Choosing the already-current rating is a no-op.
     */
    private fun rateAnswer(messageId: ChatMessageId, rating: AnswerRating) {
        val item = ratedAnswer(messageId) ?: return
        // A missing feedback never equals a rating, so a first rating is always saved.
        if (item.feedback?.rating == rating) return
        scope.launch { saveFeedback(item, rating, null, null) }
    }

    /**
     * Stores the person's rating of an answer, then reports it as a usage event
     * together with how long the turn took and whether its answer was checked.
     * When a note is given, only its length and delivery are logged.
     */
    private suspend fun saveFeedback(answer: AskMessageItem,
                                     rating: AnswerRating,
                                     reason: FeedbackReason?,
                                     note: UserNote?,
                                     delivery: NoteDelivery = NoteDelivery.UNAVAILABLE) {
        // When saving fails, only the error code is logged and no usage event is tracked; a null
        // result from setFeedback also stops here.
        val feedback = try {
            chatRepository.setFeedback(answer.id, rating, reason)
        } catch (e: ChatException) {
            logger.warn("ask_feedback_not_saved", "code" to e.error.code)
            null
        } ?: return

        // A turn that cannot be read only leaves the timing and check fields empty.
        val turn = runCatching { chatRepository.getTurn(answer.turnId) }.getOrNull()
        // A turn created at 10:00:00 and completed at 10:00:42 gives 42; an unfinished turn gives
        // null.
        val seconds = turn?.completedAt?.let { Duration.between(turn.createdAt, it).seconds }

        // Rating and reason are mapped by enum name, so each domain value needs a UsageEvent
        // constant of the same name or valueOf throws IllegalArgumentException.
        journey.track(
            UsageEvent.AnswerFeedback(
                feedback.feedbackId,
                UsageEvent.Rating.valueOf(feedback.rating.name),
                feedback.reason?.let { UsageEvent.Reason.valueOf(it.name) },
                seconds?.let { UsageEvent.SecondsBucket.of(it) },
                turn?.answerCheck?.let { it == AnswerCheck.CHECKED },
                degradedByTurn[answer.turnId],
                note,
            ),
        )
        // The note text itself is never logged.
        if (note != null) {
            logger.info(
                "ask_feedback_note_accepted",
                "characters" to UserNote.length(note.text),
                "delivered" to (delivery == NoteDelivery.SENDS),
            )
        }
    }

    /**
     * Sends the question of the given turn again.
     */
    private fun tryAgain(turnId: ChatTurnId, doubleCheck: Boolean? = null) {
        // Nothing is sent when the turn has no user message in the current state.
        val question = questionOf(turnId) ?: return
        sendQuestion(question, false, doubleCheck)
    }

    /** The content of the last user message of the given turn, if any. */
    private fun questionOf(turnId: ChatTurnId?): String? =
        uiState.value.messages.lastOrNull { it.turnId == turnId && it.role == ChatRole.USER }?.content

    /**
     * Changes the reason of a disliked answer; nothing is saved when the reason
     * is unchanged.
     */
    private fun pickFeedbackReason(messageId: ChatMessageId, reason: FeedbackReason) {
        val answer = ratedAnswer(messageId) ?: return
        val rating = answer.feedback ?: return
        // Only dislikes carry a reason; picking the current reason again saves nothing.
        if (rating.rating == AnswerRating.DOWN && rating.reason != reason) {
            scope.launch {
                saveFeedback(answer, AnswerRating.DOWN, reason, null)
            }
        }
    }

    /**
     * Attaches a note to a disliked answer, if notes are accepted and some are
     * left for today.
     */
    private fun sendFeedbackNote(messageId: ChatMessageId, text: String) {
        val answer = ratedAnswer(messageId) ?: return
        val rating = answer.feedback ?: return
        val notes = journey.notes
        // Read once so the check and the reported delivery use the same value.
        val delivery = notes.delivery.value
        // A note needs a disliked answer, a delivery that takes notes and at least one note left
        // today.
        if (rating.rating != AnswerRating.DOWN || !delivery.takesNotes || notes.leftToday.value <= 0) return
        // A null result from UserNote.of drops the note without saving anything.
        val sanitized = UserNote.of(text) ?: return
        scope.launch {
            // The existing reason is passed so that adding a note keeps it.
            saveFeedback(answer, AnswerRating.DOWN, rating.reason, note = sanitized,
                delivery = delivery)
        }
    }

    private var turnJob: Job? = null

    private var trialGateCheck: Job? = null

    private fun sendQuestion(
        question: String,
        clearComposer: Boolean,
        doubleCheck: Boolean? = null,
        choiceSelection: ChoiceSelection? = null,
    ) {
        val workspaceId = activeWorkspaceId
        val local = localFor(workspaceId)
        val activeJob = turnJob
        // A turn is refused while this model's own job or any run reported through activeRun is
        // still going, so only one turn runs at a time. The busy flag is set instead.
        if (activeJob?.isActive == true || activeRun?.value != null) {
            updateLocal(workspaceId) { runInProgressState(it) }
            return
        }
        val scopeBrains = local.selectedBrainIds
        // An empty scope is reported before a blank question, so only one error shows at a time.
        val error = when {
            scopeBrains.isEmpty() -> AskUiError.ScopeEmpty
            question.isBlank() -> AskUiError.QuestionBlank
            else -> null
        }
        if (error != null) {
            updateLocal(workspaceId) { validationErrorState(error, it) }
            return
        }
        questionArriving()
        val knowledgeScope = scopeOf(local) ?: return
        if (signIn != null && providerState.value is AskProviderState.SignInRequired) {
            updateLocal(workspaceId) { signInOfferedState(question, it) }
            return
        }
        // The trial path applies only when startTrial is provided and the workspace is personal.
        val trialAcquiredAuth = startTrial != null && uiState.value.personalWorkspace
        if (trialAcquiredAuth && providerState.value is AskProviderState.NotConfigured) {
            // A provider check for the trial gate is already running.
            val running = trialGateCheck
            if (running?.isActive == true) return
            trialGateCheck = scope.launch {
                // The provider state is refreshed first, so the trial is offered only if it is
                // still unconfigured.
                providerState.value = resolveProviderState()
                if (providerState.value is AskProviderState.NotConfigured) {
                    updateLocal(workspaceId) { it.copy(trialGate = TrialGateUi.Offered, pendingQuestion = question) }
                    journey.track(UsageEvent.TrialPromptShown)
                } else {
                    // Cleared before re-entering, otherwise the check at the top would see this
                    // job as still running and drop the question.
                    trialGateCheck = null
                    sendQuestion(question, clearComposer, doubleCheck, choiceSelection)
                }
            }
            return
        }
        turnJob = scope.launch {
            rememberLastUsedScope(scopeBrains)
            // An explicit doubleCheck argument overrides the stored setting.
            val check = doubleCheck ?: doubleCheckSetting()
            collectExecution(workspaceId, clearComposer, check, question) {
                sendChatMessage.send(
                    workspaceId = workspaceId,
                    threadId = local.selectedThreadId,
                    scope = knowledgeScope,
                    question = question,
                    doubleCheck = check,
                    choiceSelection = choiceSelection,
                )
            }
        }
    }

    // Loads status flags and clarification choices for assistant turns that have no choices stored yet;
    // turns that fail to load are skipped.
    internal suspend fun loadChoices(messages: List<ChatMessageWithCitations>) {
        // Turn ids are not deduplicated here, so a repeated id is fetched again and its map entry
        // is overwritten.
        messages.filter { it.message.role == ChatRole.ASSISTANT }
            .map { it.message.turnId }
            .filterNot { choicesByTurn.value.containsKey(it) }
            .forEach { turnId ->
                val turn = runCatching { chatRepository.getTurn(turnId) }.getOrNull() ?: return@forEach
                if (turn.answerCategory == AnswerCategory.PARTIAL) {
                    partialTurns.update { it + turnId }
                }
                if (turn.answerCheck == AnswerCheck.NOT_CHECKED) {
                    uncheckedTurns.update { it + turnId }
                }
                val choices = if (turn.answerCategory == AnswerCategory.NEEDS_INPUT) {
                    runCatching { chatRepository.getTurnChoices(turnId) }.getOrNull().orEmpty()
                } else {
                    emptyList()
                }
                // An empty list is still stored because the key marks the turn as loaded, so later
                // calls skip it. A failed getTurn stores nothing, so that turn is tried again on
                // the next call. A failed getTurnChoices stores an empty list, so it is not
                // retried.
                choicesByTurn.update { it + (turnId to choices) }
            }
    }

    // Stores the documents from each assistant turn's source manifest; turns whose manifest fails to load are skipped.
    internal suspend fun loadTurnScopes(messages: List<ChatMessageWithCitations>) {
        messages.filter { it.message.role == ChatRole.ASSISTANT }
            .map { it.message.turnId }
            .distinct()
            .filterNot { scopesByTurn.value.containsKey(it) }
            .forEach { turnId ->
                currentCoroutineContext().ensureActive()
                val manifest = runCatching { chatRepository.getTurnManifest(turnId) }.getOrNull() ?: return@forEach
                // An empty manifest still stores an empty list, so the turn is not fetched again.
                scopesByTurn.update { it + (turnId to manifest.entries.map { entry -> entry.documentId }) }
            }
    }

    // ---- Grounded-mark passage resolution -----------------------------------
    //
    // The source passage of each citation is prefetched once per loaded
    // assistant turn and cached into `passages`. Turns without citations are
    // skipped, and so are turns whose cached passages are already decided.
    // A turn's passages are stored only when every citation resolved.
    internal suspend fun loadPassages(
        messages: List<ChatMessageWithCitations>,
    ) {
        val workspaceId = activeWorkspaceId
        // The loaded snapshot is read once, before any source work.
        val loaded = localFor(workspaceId).passages
        val loadedPassages = LinkedHashMap<ChatMessageId, List<CitationPassage>>()
        messages.forEach { message ->
            currentCoroutineContext().ensureActive()
            if (message.message.role != ChatRole.ASSISTANT ||
                message.citations.isEmpty() ||
                isDecided(loaded[message.message.id])
            ) return@forEach
            // Each citation of the turn resolves concurrently. A failure yields null instead of
            // throwing, so one bad citation never cancels its siblings. Cancellation still cancels
            // them all.
            val resolved = coroutineScope {
                message.citations.map { citation ->
                    async { resolvePassage(citation) }
                }.awaitAll()
            }
            // The turn is stored only when every citation resolved. A partial result is dropped,
            // so the turn is still undecided and is fetched again on the next load.
            if (resolved.all { it != null }) {
                loadedPassages[message.message.id] = resolved.filterNotNull()
            }
        }
        if (loadedPassages.isEmpty()) return
        // A load cancelled after the last fetch writes nothing.
        currentCoroutineContext().ensureActive()
        // This merges into the current passages rather than the earlier snapshot, so entries
        // written meanwhile survive. A message id present in both takes the new list.
        updateLocal(workspaceId) {
            it.copy(
                passages = it.passages + loadedPassages,
            )
        }
    }

    internal suspend fun resolvePassage(
        citation: MessageCitation,
    ): CitationPassage? {
        val preview = try {
            citationPreview.preview(citation)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only the exception's class name is logged, not its message.
            logger.warn(
                "ask_passage_prefetch_failed",
                "cause" to cause::class.simpleName,
            )
            return null
        }
        return CitationPassage(
            ordinal = citation.ordinal,
            excerpt = preview.excerpt,
            supportChanged = preview.supportChanged,
        )
    }

    /**
     * Null means the turn was never loaded. An empty list, or one whose rows all lack an excerpt,
     * is also undecided and gets fetched again.
     */
    private fun isDecided(list: List<CitationPassage>?): Boolean {
        if (list == null) return false
        // Settled = produced a row with actual cited text; a row without one
        // counts as not produced.
        return list.any { it.excerpt != null }
    }

    private fun pickChoice(action: AskAction.ChoiceSelected) {
        val workspaceId = activeWorkspaceId
        val active = uiState.value
        // Only the last assistant turn's choices are live.
        val latestAssistant = active.messages.lastOrNull {
            it.role == com.dordatro.desktop.core.domain.chat.ChatRole.ASSISTANT
        } ?: return
        // A pick from an older turn's choices is ignored.
        if (latestAssistant.turnId != action.turnId) return
        // An out-of-range index is ignored.
        val choice = latestAssistant.choices.getOrNull(action.index) ?: return

        // A structured clarification pick: the reply text is rendered locally
        // and the structured selection is sent along with the question.
        val label = Strings.askChoiceReply(action.index + 1, choice.displaySnapshot)
        // The user's reply is appended locally before the question is sent.
        updateLocal(workspaceId) { pickedChoiceState(label, it) }
        sendQuestion(
            label,
            clearComposer = true,
            doubleCheck = true,
            choiceSelection = ChoiceSelection(action.turnId, action.index),
        )
    }

    private fun retry() {
        val workspaceId = activeWorkspaceId
        // No retry starts while a turn is still running.
        if (turnJob?.isActive == true) return
        // Only a failed or cancelled turn that carries a retry id can be retried.
        val retryId = when (val state = localFor(workspaceId).executionState) {
            is AskExecutionState.Failed -> state.retryTurnId
            is AskExecutionState.Cancelled -> state.retryTurnId
            else -> null
        } ?: return
        questionArriving()
        // questionArriving() runs before the job starts; the double-check
        // setting is read inside the job.
        turnJob = scope.launch {
            val doubleCheck = doubleCheckSetting()
            val question = questionOf(retryId)
            collectExecution(workspaceId, clearComposer = false, doubleCheck = doubleCheck, question = question) {
                sendChatMessage.retry(retryId, doubleCheck = doubleCheck)
            }
        }
    }

    private suspend fun doubleCheckSetting(): Boolean =
        runCatching { settingsStore.get().doubleCheckAnswers }.getOrDefault(false)

    // ---- Run-scoped structured prompts --------------------------------------

    private fun startNewChat(workspaceId: WorkspaceId) {
        // An open prompt belongs to the run being left behind, so it is
        // dismissed before the chat is reset.
        dismissOpenRunPrompt(workspaceId)
        // The open prompt is answered first because the reset below sets runPrompt to null, which
        // would drop its id without answering it.
        updateLocal(workspaceId) { clearRunPromptState(it).copy(
            composerText = "", currentAssistantDraft = null,
            executionState = AskExecutionState.Idle, runPrompt = null, runThreadId = null,
            selectedThreadId = null,
        ) }
    }

    private fun answerRunPrompt(workspaceId: WorkspaceId, promptId: String, choice: RunPromptChoice) {
        sendChatMessage.answerPrompt(
            RunPromptAnswer(promptId = promptId, choice = choice),
        )
        // The prompt is removed locally only after the answer is sent.
        updateLocal(workspaceId) { answeredRunPromptState(promptId, it) }
    }

    /** Dismiss whatever prompt is currently open, if any. */
    internal fun dismissOpenRunPrompt(workspaceId: WorkspaceId) {
        val open = localFor(workspaceId).runPrompt ?: return
        answerRunPrompt(workspaceId, open.promptId, open.prompt.dismissed)
    }

    private fun showOrDismissRunPrompt(workspaceId: WorkspaceId, event: ChatExecutionEvent.PromptRequested) {
        // The prompt is shown only when its workspace is active and the run's
        // thread is the selected one; otherwise it is dismissed.
        val target = localFor(workspaceId)
        // A prompt for a background workspace or an unselected thread is answered with its
        // dismissed choice instead of being left open.
        if (
            workspaceId != activeWorkspaceId || target.runThreadId != target.selectedThreadId
        ) {
            sendChatMessage.answerPrompt(
                RunPromptAnswer(
                    promptId = event.promptId,
                    choice = event.prompt.dismissed,
                ),
            )
            return
        }
        updateLocal(workspaceId) { transition -> runPromptShownState(event, transition) }
    }

    private var sentAt: Instant? = null

    private var sentJob: UsageEvent.Job? = null

    private var currentTurnWorkspaceId: WorkspaceId? = null

    private var currentTurnRoute: AiRoute? = null

    private var currentTurnId: ChatTurnId? = null

    private var currentTurnQuestion: String? = null

    /**
     * Dismisses the open run prompt of every workspace other than [activeWorkspaceId].
     */
    internal fun dismissRunPromptsOutside(activeWorkspaceId: WorkspaceId) {
        // Filtering builds a new map first, so updates made while dismissing do not disturb this
        // iteration.
        locals.value
            .filter { (id, state) -> id != activeWorkspaceId && state.runPrompt != null }
            .keys
            .forEach { dismissOpenRunPrompt(it) }
    }

    private fun ChatExecutionEvent.isTerminal(): Boolean =
        this is ChatExecutionEvent.Completed ||
            this is ChatExecutionEvent.CompletedWithoutSources ||
            this is ChatExecutionEvent.Failed ||
            this is ChatExecutionEvent.NeedsInput ||
            this is ChatExecutionEvent.LimitReached

    private fun stop() {
        val job = turnJob
        // A missing or already finished job makes this a no-op, so calling stop twice changes
        // nothing the second time.
        if (job == null || !job.isActive) return
        // Falls back to the active workspace when no turn workspace has been recorded.
        val workspaceId = currentTurnWorkspaceId ?: activeWorkspaceId
        val turnId = currentTurnId
        job.cancel()
        // Cancelling the turn also clears its run prompt and settles the stopped turn's activity.
        updateLocal(workspaceId) { stopState(turnId, clearRunPromptState(it)) }
        if (resolvedRoute == AiRoute.DORDATRO_AI) refreshUsage(workspaceId)
    }

    private suspend fun collectExecution(
        workspaceId: WorkspaceId,
        clearComposer: Boolean,
        doubleCheck: Boolean,
        question: String?,
        start: () -> Flow<SendChatEvent>,
    ) {
        // Each send overwrites all per-turn fields, so they always describe the latest turn only.
        sentAt = clock.instant()
        sentJob = question?.let { jobOf(it) }
        currentTurnWorkspaceId = workspaceId
        currentTurnRoute = resolvedRoute
        // Until Accepted arrives the turn id stays null, so a stop or settle before then only
        // finishes an activity whose turn id is also null.
        currentTurnId = null
        currentTurnQuestion = question

        updateLocal(workspaceId) { collectStartState(doubleCheck, it) }
        try {
            start().collect { event ->
                when (event) {
                    is SendChatEvent.Accepted -> {
                        currentTurnId = event.turnId
                        updateLocal(workspaceId) {
                            it.copy(
                                selectedThreadId = event.threadId,
                                composerText = if (clearComposer) "" else it.composerText,
                                activity = it.activity?.copy(turnId = event.turnId, threadId = event.threadId),
                                runThreadId = event.threadId,
                            )
                        }
                    }
                    is SendChatEvent.Execution -> {
                        reduceExecution(workspaceId, event.event)
                    }
                    is SendChatEvent.Timed -> {
                        // Answer timings are only recorded while the answer timer is enabled.
                        if (answerTimer) {
                            val timing = AnswerTimingUi(event.sendToVisibleMs, event.modelRequests)
                            updateLocal(workspaceId) { state ->
                                state.copy(
                                    answerTimings = (state.answerTimings + (event.turnId to timing)).newest(50),
                                )
                            }
                        }
                    }
                }
            }
        } catch (error: ChatException) {
            logger.warn("ask_send_failed", "code" to error.error.code, "route" to resolvedRoute?.name)
            updateLocal(workspaceId) { collectFailedState(error, it) }
        } finally {
            // A turn that ends while still retrieving or generating never reached a terminal event,
            // so it is settled here and the usage meter is refreshed.
            val executionState = localFor(workspaceId).executionState
            // Failed and other states are left untouched here, so a failure recorded by the catch
            // block stays visible.
            if (executionState is AskExecutionState.Retrieving || executionState is AskExecutionState.Generating) {
                val turnId = currentTurnId
                updateLocal(workspaceId) { state -> collectStopState(turnId, state) }
                if (resolvedRoute == AiRoute.DORDATRO_AI) refreshUsage(workspaceId)
            }
        }
    }

    /**
     * workspaceId may differ from the workspace on screen. Every update goes to that workspace's
     * own state.
     */
    private fun reduceExecution(workspaceId: WorkspaceId, event: ChatExecutionEvent) {
        // Activity is reduced for every event before the phase switch, stamped with the injected
        // clock.
        updateLocal(workspaceId) { reduceActivityState(event, it) }
        when (event) {
            ChatExecutionEvent.RetrievalStarted -> updateLocal(workspaceId) { retrievingResetState(it) }
            is ChatExecutionEvent.RetrievalCompleted -> {
                val summary = event.summary
                val turnId = currentTurnId
                // A summary that arrives with no running turn is dropped, because retrievals are
                // keyed by turn.
                if (summary != null && turnId != null) {
                    updateLocal(workspaceId) { retrievalSummaryState(turnId, summary, it) }
                }
            }
            ChatExecutionEvent.GenerationStarted -> updateLocal(workspaceId) { generatingState(it) }
            is ChatExecutionEvent.TextDelta -> updateLocal(workspaceId) { textDeltaState(event, it) }
            is ChatExecutionEvent.Completed, is ChatExecutionEvent.CompletedWithoutSources -> {
                // Hidden details are only shown for the workspace on screen.
                val hidden = (event as? ChatExecutionEvent.Completed)?.hidden
                    ?.takeIf { workspaceId == activeWorkspaceId }
                val turnId = currentTurnId
                updateLocal(workspaceId) { hiddenDetailsState(hidden, turnId, it) }
                // Usage is re-read only for the DORDATRO_AI route. This happens after every outcome
                // that ends or pauses a run: answered, failed, needs input, or limit reached.
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
                // Whole seconds, truncated: a reply 2.9 s after sending reports 2. With no send
                // time it reports 0.
                val seconds = sentAt?.let { Duration.between(it, clock.instant()).seconds } ?: 0L
                val check = (event as? ChatExecutionEvent.Completed)?.check
                val degraded = (event as? ChatExecutionEvent.Completed)?.degraded
                // Only a sourced answer that was not degraded may lead to the grow prompt.
                if (event is ChatExecutionEvent.Completed && degraded == null && turnId != null) {
                    // Launched without waiting, so the answered state and usage event below do not
                    // wait on the prompt.
                    scope.launch { offerGrowPrompt(workspaceId, turnId) }
                }
                // A NOT_CHECKED check result marks the turn unchecked. A degradation reason of
                // UNCHECKED marks it check-failed instead. One answer can carry both.
                if (check == AnswerCheck.NOT_CHECKED && turnId != null) {
                    uncheckedTurns.update { it + turnId }
                }
                if (degraded == AnswerDegraded.UNCHECKED && turnId != null) {
                    checkFailedTurns.update { it + turnId }
                }
                if (degraded != null && turnId != null) {
                    // Unlike the two sets, this map is capped, so old turns lose their reason.
                    degradedByTurn = (degradedByTurn + (turnId to degraded.name)).newest(MAX_TURNS_WITH_DEGRADED)
                }
                journey.track(
                    UsageEvent.QuestionAnswered(
                        resolvedRoute?.name,
                        seconds,
                        event is ChatExecutionEvent.Completed,
                        check?.let { it == AnswerCheck.CHECKED },
                        degraded?.name,
                        sentJob,
                    ),
                )
            }
            is ChatExecutionEvent.Failed -> {
                // The log uses the turn's own route, while the usage event uses resolvedRoute.
                logger.warn(
                    "ask_answer_failed",
                    "code" to event.error.reportCode(),
                    "route" to currentTurnRoute?.name,
                    "http_status" to event.error.httpStatus(),
                    "error_class" to event.error.errorClass(),
                    "provider" to currentTurnRoute?.reportProvider(),
                    "model" to currentTurnRoute?.reportModel(),
                    "failure_stage" to event.error.failureStage(),
                )
                // Plain failures carry no bound. Only a run limit reports one.
                journey.track(UsageEvent.QuestionFailed(event.error.reportCode(), null, resolvedRoute?.name, sentJob))
                val failure = event.error.toAskUiError()
                // A limit the plan could lift: re-read the plan so the upgrade offer is current.
                if (failure.upgradeableLimit() != null) {
                    refreshAccountPlan?.let { refresh -> scope.launch { refresh() } }
                }
                // Keep the question so a started trial can answer it instead of dropping it.
                val kept = if (failure == AskUiError.AiNotEntitled && startTrial != null) {
                    // A kept question needs three things: the failure is AiNotEntitled, a trial
                    // can be started, and the current plan says the account is eligible. If the
                    // plan is unknown (null), the question is dropped.
                    if (uiState.value.accountPlan?.trialEligible == true) {
                        // Falls back to looking up the question by turn id when the question text
                        // was not kept.
                        currentTurnQuestion ?: questionOf(currentTurnId)
                    } else {
                        null
                    }
                } else {
                    null
                }
                // A kept question is parked behind the trial offer; otherwise the run fails.
                updateLocal(workspaceId) { keptOrFailedState(kept, failure, it) }
                if (kept != null) {
                    journey.track(UsageEvent.TrialPromptShown)
                }
                if (failure.isDeviceRefusal) {
                    readDeviceStanding()
                }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
            is ChatExecutionEvent.SourcesChanged -> Unit
            is ChatExecutionEvent.PromptRequested -> showOrDismissRunPrompt(workspaceId, event)
            is ChatExecutionEvent.RunStarted,
            is ChatExecutionEvent.PlanUpdated,
            is ChatExecutionEvent.CapabilityStarted,
            is ChatExecutionEvent.CapabilityProgress,
            is ChatExecutionEvent.CapabilityCompleted,
            is ChatExecutionEvent.EvidenceUpdated,
            -> updateLocal(workspaceId) { retrievingState(it) }
            // Drafting shares the generating state. The UI has no separate drafting state.
            ChatExecutionEvent.VerificationStarted, ChatExecutionEvent.DraftingStarted ->
                updateLocal(workspaceId) { generatingResetState(it) }
            is ChatExecutionEvent.NeedsInput -> {
                updateLocal(workspaceId) { idleResetState(it) }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
            is ChatExecutionEvent.LimitReached -> {
                logger.warn(
                    "ask_run_limit_reached",
                    "route" to resolvedRoute?.name,
                    "bound" to event.bound,
                    "profile" to localFor(workspaceId).activity?.profile,
                    "documents" to uiState.value.scopeDocumentCount?.let { ReportContext.countBucket(it) },
                )
                // The "agent_" prefix keeps run-limit codes apart from codes produced by
                // reportCode.
                journey.track(
                    UsageEvent.QuestionFailed("agent_" + event.limit, event.bound, resolvedRoute?.name, sentJob),
                )
                updateLocal(workspaceId) { limitReachedState(event, it) }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
        }
    }

    // Counts trial and sign-in starts; a run that resumes after a newer one
    // started stops there.
    private var signInAttempt = 0

    /**
     * Offers to grow the single selected brain. It shows only in the personal
     * workspace without a first-run coach, when the scope holds one to five
     * documents, and only when the offer is newly recorded for that brain in
     * settings. A failed settings write skips the offer.
     */
    private suspend fun offerGrowPrompt(
        workspaceId: WorkspaceId,
        turnId: ChatTurnId,
    ) {
        val local = localFor(workspaceId)
        // Zero or several selected brains give null, which skips the offer.
        val brainId = local.selectedBrainIds.singleOrNull() ?: return
        val state = uiState.value
        if (!state.personalWorkspace || local.coach != null) return
        val documentCount = state.scopeDocumentCount ?: return
        // The range is inclusive: 0 or 6 documents skip the offer, while 1 and 5 show it.
        if (documentCount !in 1..5) return

        // The flag is set inside the update block, and only when the brain was not yet recorded,
        // so a repeat offer for the same brain stays hidden.
        val first = Ref.BooleanRef()
        runCatching {
            settingsStore.update { growPromptSettings(first, brainId.value, it) }
        }.onFailure { return }
        if (!first.element) return

        updateLocal(workspaceId) { growPromptState(brainId.value, turnId, it) }
        journey.track(UsageEvent.BrainGrowPromptShown)
    }

    /**
     * Starts the first-run coach in the active workspace, preselecting the
     * action's brain when it names one, then refreshes the provider state.
     */
    private fun startFirstRun(action: AskAction.FirstRunStarted) {
        action.brainId?.let { preselectBrain(it) }
        updateLocal(activeWorkspaceId) { firstRunState(action, it) }
        refreshProviderState()
    }

    /**
     * Starts a trial, then sends the pending question. An outcome other than
     * ready is shown as a trial gate; a device without a place also re-reads
     * the device standing. When the provider is still not configured after
     * the start, nothing is sent. A start already running, or a sign-in in
     * progress unless [reopen] is set, is left alone.
     */
    internal suspend fun startTrialAndSend(reopen: Boolean = false) {
        val start = startTrial ?: return
        val workspaceId = activeWorkspaceId
        val current = localFor(workspaceId)
        if (
            current.trialGate is TrialGateUi.Starting ||
            current.trialGate == TrialGateUi.SigningIn && !reopen
        ) {
            return
        }
        // The counter is bumped before any suspension, so every run already in flight sees a
        // mismatch when it resumes.
        signInAttempt += 1
        val attempt = signInAttempt
        // Starting is set before suspending, so a second call made meanwhile returns at the gate
        // check above.
        updateLocal(workspaceId) { trialStartingState(it) }
        val outcome = start()
        // A newer trial or sign-in start bumped the counter while start() was suspended, so this
        // stale outcome is dropped rather than overwriting that run's gate.
        if (attempt != signInAttempt) return
        if (outcome == TrialStart.Ready) {
            journey.track(UsageEvent.TrialStarted)
        }
        val gate = trialGateFor(outcome)
        if (gate != null) {
            updateLocal(workspaceId) { it.copy(trialGate = gate) }
            // Only the no-place outcome triggers a re-read of the device standing.
            if (gate == TrialGateUi.DeviceHasNoPlace) readDeviceStanding()
            return
        }
        updateLocal(workspaceId) { it.copy(trialGate = null) }
        providerState.value = resolveProviderState()
        // The question is read only after the provider state resolved.
        val question = localFor(workspaceId).pendingQuestion
        // The pending question is cleared even when the provider turns out not configured, so it
        // is not sent later.
        updateLocal(workspaceId) { it.copy(pendingQuestion = null) }
        if (providerState.value is AskProviderState.NotConfigured) {
            updateLocal(workspaceId) { it.copy(trialGate = TrialGateUi.NeedsPlan) }
            return
        }
        question?.let { sendQuestion(it, clearComposer = true) }
    }

    /**
     * Runs the sign-in, then re-reads the provider state. A failed sign-in is
     * logged and counts as not signed in. While still signed out, a kept
     * question marks the sign-in gate; once signed in, the kept question is
     * continued, or the last question is retried when none was kept. A
     * sign-in in progress is left alone unless [reopen] is set.
     */
    private suspend fun signInAndContinue(reopen: Boolean = false) {
        val signInFlow = signIn ?: return
        val workspaceId = activeWorkspaceId
        val local = localFor(workspaceId)
        if (local.signInGate == SignInGateUi.SigningIn && !reopen) return
        // A question counts as kept only while a sign-in gate is showing; otherwise success falls
        // through to retry().
        val kept = if (local.signInGate != null) local.pendingQuestion else null
        signInAttempt += 1
        val attempt = signInAttempt
        if (kept != null) {
            updateLocal(workspaceId) { it.copy(signInGate = SignInGateUi.SigningIn) }
        }
        val signed = try {
            signInFlow()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being logged and
            // treated as a failed sign-in.
            throw e
        } catch (e: Exception) {
            logger.warn("ask_sign_in_failed", "cause" to e::class.simpleName)
            false
        }
        // A trial or sign-in started during the suspension owns the state now; this late result is
        // discarded.
        if (attempt != signInAttempt) return
        providerState.value = resolveProviderState()
        val stillSignedOut = !signed ||
            providerState.value is AskProviderState.SignInRequired
        if (stillSignedOut && kept != null) {
            updateLocal(workspaceId) { signInFailedState(it) }
            return
        }
        if (stillSignedOut) return
        if (kept == null) {
            retry()
            return
        }
        continueAfterSignIn(workspaceId, kept)
    }

    /** Maps a trial start outcome to the gate to show, or null when the trial is ready. */
    private fun trialGateFor(outcome: TrialStart): TrialGateUi? = when (outcome) {
        // No else branch, so when TrialStart gains a value this mapping has to be extended.
        TrialStart.Ready -> null
        TrialStart.SignInFailed -> TrialGateUi.SignInFailed
        TrialStart.Offline -> TrialGateUi.Offline
        TrialStart.NeedsPlan -> TrialGateUi.NeedsPlan
        TrialStart.DeviceHasNoPlace -> TrialGateUi.DeviceHasNoPlace
    }

    /** Reopens the in-flight sign-in for the trial or sign-in gate of the active workspace. */
    private suspend fun reopenSignIn() {
        val state = localFor(activeWorkspaceId)
        when {
            // The trial gate is checked first, so if both gates are signing in only the trial flow
            // reopens.
            state.trialGate == TrialGateUi.SigningIn -> startTrialAndSend(reopen = true)
            state.signInGate == SignInGateUi.SigningIn -> signInAndContinue(reopen = true)
            else -> Unit
        }
    }

    /**
     * Cancels the in-flight sign-in: bumps the attempt counter, runs [cancelSignIn] and updates the
     * workspace's local state. No-op outside a sign-in gate.
     */
    private fun cancelSignInAttempt() {
        // Captured once so the update below targets the workspace that was checked.
        val workspaceId = activeWorkspaceId
        val state = localFor(workspaceId)
        // Returns without touching the counter or the flow when neither gate is signing in.
        if (state.trialGate != TrialGateUi.SigningIn && state.signInGate != SignInGateUi.SigningIn) return
        // Incremented on every cancel and never reset, so it already differs from any value read
        // before this cancel.
        signInAttempt += 1
        cancelSignIn()
        updateLocal(workspaceId, ::clearSignInAttemptState)
    }

    /**
     * Identity changed underneath the panel. Re-resolves the provider state and, when the active
     * workspace shows a sign-in invitation with a pending question and sign-in is no longer
     * required, sends that question again through [sendQuestion].
     */
    suspend fun onAccountChanged() {
        // Resolved first so the check below sees the state for the new identity.
        providerState.value = resolveProviderState()
        val workspaceId = activeWorkspaceId
        val state = localFor(workspaceId)
        // With no pending question, only the provider state is refreshed.
        val question = state.pendingQuestion ?: return
        // A gate already in SigningIn is left to its own flow. Only a shown invitation is resent,
        // and only once sign-in is no longer required.
        if (state.signInGate != null && state.signInGate != SignInGateUi.SigningIn &&
            providerState.value !is AskProviderState.SignInRequired
        ) {
            continueAfterSignIn(workspaceId, question)
        }
    }

    /** Updates the workspace's local state and sends the pending question again. */
    private fun continueAfterSignIn(workspaceId: WorkspaceId, question: String) {
        updateLocal(workspaceId, ::continueAfterSignInState)
        sendQuestion(question, true)
    }

    fun refreshProviderState() {
        // Resolution suspends, so it runs in `scope` and the flow updates when it finishes.
        scope.launch { providerState.value = resolveProviderState() }
    }

    /**
     * The panel's provider state: resolved through [resolveRoute] when a workspace resolver is
     * present, otherwise derived from the provider settings. Failures are logged and reported as
     * [AskProviderState.NotConfigured].
     */
    private suspend fun resolveProviderState(): AskProviderState = try {
        val resolver = aiConfiguration
        if (resolver != null) {
            resolveRoute(resolver, activeWorkspaceId)
        } else {
            // This `when` is used as a value with no else, so a new Reason must be mapped here
            // before it compiles.
            when (val config = providerSettings.configurationState()) {
                is ProviderConfigurationState.Configured -> AskProviderState.Ready
                is ProviderConfigurationState.NotConfigured -> when (config.reason) {
                    ProviderConfigurationState.Reason.API_KEY_MISSING,
                    ProviderConfigurationState.Reason.PROVIDER_UNAVAILABLE,
                    ProviderConfigurationState.Reason.MODEL_NOT_CHOSEN,
                        -> AskProviderState.NotConfigured

                    ProviderConfigurationState.Reason.SECRET_STORE_UNAVAILABLE ->
                        AskProviderState.SecretStoreUnavailable
                }
            }
        }
    } catch (exception: Exception) {
        // Only the exception's class name is logged, not its message.
        logger.warn("ask_provider_state_failed", "cause" to exception::class.simpleName)
        AskProviderState.NotConfigured
    }

    /**
     * Resolves the workspace's route, records it, stores whether the conversation is protected
     * cloud traffic, and derives the panel state from the route.
     */
    private suspend fun resolveRoute(
        resolver: WorkspaceAiConfigurationResolver,
        workspaceId: WorkspaceId,
    ): AskProviderState {
        val config = resolver.resolve(workspaceId)
        // Recorded for every route, including Unavailable, before the panel state is derived.
        resolvedRoute = config.route
        // Every other route passes null.
        rememberOwnKey(config as? OwnKey)
        // Only cloud routes (account unlock or own key) use the PII protection setting; a failed
        // settings read counts as unprotected.
        protectedCloud = when (config) {
            is DordatroAi, is OwnKey -> settingsStore.runCatching { get().cloudPiiProtection }.getOrDefault(false)
            else -> false
        }
        when (config) {
            // Dordatro AI: refresh the usage line, then apply the Agent guidance.
            is DordatroAi -> {
                refreshUsage(workspaceId)
                return agentGuidance(workspaceId)
            }

            // Own key: the state comes from the Agent guidance.
            is OwnKey -> {
                return agentGuidance(workspaceId)
            }
            is Local -> return AskProviderState.Ready
            is Unavailable -> return when (config.reason) {
                WorkspaceAiConfiguration.Reason.SECRET_STORE_UNAVAILABLE ->
                    AskProviderState.SecretStoreUnavailable

                // Sign-in is offered only when a sign-in action is available.
                WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN -> if (signIn != null) {
                    AskProviderState.SignInRequired
                } else {
                    AskProviderState.NotConfigured
                }

                // The fallback text applies when there is no status callback or it returns null.
                WorkspaceAiConfiguration.Reason.LOCAL_NOT_READY -> AskProviderState.LocalNotReady(
                    localStatus?.invoke() ?: "Local AI isn't ready yet. Check Settings.",
                )

                else -> AskProviderState.NotConfigured
            }
        }
    }

    private suspend fun agentGuidance(workspaceId: WorkspaceId): AskProviderState {
        val pf = agentPreflight ?: return AskProviderState.Ready
        return when (val verdict = pf(workspaceId)) {
            is ModelPreflight.Ineligible ->
                AskProviderState.AgentModelIneligible(verdict.reason)
            ModelPreflight.NotConfigured -> AskProviderState.NotConfigured
            is ModelPreflight.Eligible, is ModelPreflight.Failed -> AskProviderState.Ready
        }
    }

    /** Reads this device's standing; it stays null until the read lands
     *  or when the read fails. */
    private fun readDeviceStanding() {
        val read = deviceStanding ?: return
        // Cleared before the personal-workspace check, so a non-personal workspace never keeps an
        // earlier standing.
        deviceStandingState.value = null
        if (!uiState.value.personalWorkspace) return
        // Only the exception's simple class name is logged.
        scope.launch {
            deviceStandingState.value = try {
                read()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope ends the coroutine instead of being logged as an
                // unavailable standing.
                throw e
            } catch (e: Exception) {
                logger.info(
                    "ask_device_standing_unavailable",
                    "cause" to e::class.simpleName,
                )
                null
            }
        }
    }

    private fun refreshUsage(workspaceId: WorkspaceId) {
        val svc = usage ?: return
        scope.launch { refreshUsage(svc, workspaceId) }
    }

    private fun openCitation(action: AskAction.CitationClicked) {
        // Captured before launching, so results apply to the workspace where the click happened.
        val activeWorkspaceId = activeWorkspaceId
        // Opening any citation satisfies the coach.
        if (localFor(activeWorkspaceId).coach == FirstRunCoach.PointAtCitation) {
            updateLocal(activeWorkspaceId) {
                it.copy(coach = FirstRunCoach.Explained)
            }
            logger.info("onboarding_first_citation_opened")
        }
        val message = uiState.value.messages.firstOrNull { it.id == action.messageId } ?: return
        val citations = message.citations ?: return
        val citation = citations.firstOrNull { it.ordinal == action.ordinal } ?: return
        val local = localFor(activeWorkspaceId)
        // Dates are fetched again only for a different answer or when none were loaded.
        val needSourceDatings = local.sourcesFor != action.messageId ||
            local.sourceDatings.isEmpty()
        scope.launch {
            val preview = citationPreview.preview(citation, action.occurrence)
            updateLocal(activeWorkspaceId) {
                it.copy(
                    citationPopover = CitationPopoverState(
                        action.messageId,
                        action.ordinal,
                        preview,
                        action.occurrence,
                    ),
                    sourcesFor = action.messageId,
                )
            }
            // Runs after the popover update sets sourcesFor, so the same-answer check in
            // loadSourceDatings matches; loading earlier could drop the dates.
            if (needSourceDatings) loadSourceDatings(activeWorkspaceId, action.messageId)
        }
    }

    /** Batch version-date lookup for the answer's sources, applied only
     *  while the same answer's sources are shown. */
    private fun loadSourceDatings(workspaceId: WorkspaceId, messageId: ChatMessageId) {
        val dating = sourceDating ?: return
        val versionIds = uiState.value.messages.firstOrNull { it.id == messageId }
            ?.citations?.map { it.source.documentVersionId }
            ?.distinct() ?: emptyList()
        if (versionIds.isEmpty()) return
        scope.launch {
            // A failed or null lookup leaves the existing dates as they are.
            val map = runCatching { dating.datesFor(versionIds) }.getOrNull() ?: return@launch
            // The user may have moved to another answer's sources during the lookup; the dates are
            // then dropped.
            updateLocal(workspaceId) { state ->
                if (state.sourcesFor == messageId) state.copy(sourceDatings = map) else state
            }
        }
    }

    private suspend fun rememberLastUsedScope(scopeIds: List<BrainId>) {
        // Remember the active scope as the "last used" default; a failed save is ignored.
        runCatching { settingsStore.update { it.copy(lastUsedScopeBrainIds = scopeIds.map { id -> id.value }) } }
    }

    /**
     * Only ChatException is caught here; any other failure propagates. Resetting sending keeps the
     * view from staying in the sending state after a failure.
     */
    private suspend fun runCatchingChat(workspaceId: WorkspaceId, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: ChatException) {
            updateLocal(workspaceId) { it.copy(operationError = e.error.toAskUiError()) }
        }
    }

    private fun jobPromptOpened(
        action: AskAction.JobPromptClicked,
        prompt: JobPrompt,
        state: LocalState,
    ): LocalState {
        // A Home prompt opens a fresh chat.
        val threadState = if (action.from == UsageEvent.JobSource.HOME) newChat(state) else state
        // The composer takes the prompt text whether or not a new chat was started.
        return threadState.copy(composerText = prompt.prompt)
    }

    private fun homeQuestionOpened(question: String, state: LocalState): LocalState {
        val threadState = newChat(state)
        // An empty question keeps whatever composer text newChat leaves.
        return if (question.isEmpty()) threadState else threadState.copy(composerText = question)
    }

    private fun noAnswerToSave(state: LocalState): LocalState =
        state.copy(composerText = "", operationError = AskUiError.NoAnswerToSave)

    private fun composerCleared(state: LocalState): LocalState =
        state.copy(composerText = "", operationError = null)

    // Applies the transform only while the save-document dialog is open.
    private fun withSaveDocument(
        transform: (AskDialogState.SaveDocument) -> AskDialogState.SaveDocument,
        state: LocalState,
    ): LocalState =
        (state.dialog as? AskDialogState.SaveDocument)?.let {
            state.copy(dialog = transform(it))
        } ?: state

    /**
     * Clearing the failure stops an earlier error from showing during a retry.
     */
    private fun saveDocumentSaving(dialog: AskDialogState.SaveDocument): AskDialogState.SaveDocument =
        dialog.copy(saving = true, failure = null)

    private fun composerChanged(action: AskAction.ComposerChanged, state: LocalState): LocalState =
        state.copy(composerText = action.text)

    /**
     * Editing the title clears any earlier save failure.
     */
    private fun saveDocumentTitleChanged(
        action: AskAction.SaveDocumentTitleChanged,
        dialog: AskDialogState.SaveDocument,
    ): AskDialogState.SaveDocument =
        dialog.copy(title = action.title, failure = null)

    private fun saveDocumentSourcesToggled(
        action: AskAction.SaveDocumentSourcesToggled,
        dialog: AskDialogState.SaveDocument,
    ): AskDialogState.SaveDocument =
        dialog.copy(includeSources = action.include, failure = null)

    private fun documentScopeCleared(state: LocalState): LocalState =
        state.copy(selectedDocumentIds = emptyList())

    private fun renameThreadOpened(thread: ThreadListItem, state: LocalState): LocalState =
        state.copy(dialog = AskDialogState.RenameThread(thread.id, thread.title))

    private fun deleteThreadConfirmationOpened(thread: ThreadListItem, state: LocalState): LocalState =
        state.copy(dialog = AskDialogState.ConfirmDeleteThread(thread.id, thread.title))

    private fun sourcesOpened(action: AskAction.SourcesOpened, state: LocalState): LocalState =
        state.copy(sourcesFor = action.messageId)

    /**
     * The dialog, composer and scope are kept; only per-turn view state is reset.
     */
    private fun conversationViewCleared(state: LocalState): LocalState =
        state.copy(
            sourcesFor = null,
            hiddenDetails = emptyMap(),
        )

    private fun dialogDismissed(state: LocalState): LocalState =
        state.copy(dialog = null)

    /**
     * A turn with no hidden details leaves the state unchanged, so no empty dialog opens.
     */
    private fun hiddenDetailsOpened(action: AskAction.HiddenDetailsClicked, state: LocalState): LocalState =
        state.hiddenDetails[action.turnId]?.let {
            state.copy(dialog = AskDialogState.Hidden(it))
        } ?: state

    private fun errorDismissed(state: LocalState): LocalState =
        state.copy(operationError = null)

    /**
     * The dismissal stores the warning and reset time, not just a flag.
     */
    private fun usageBannerDismissed(banner: AskUsageBanner, state: LocalState): LocalState =
        state.copy(
            usageBannerDismissed = DismissedUsageBanner(
                banner.warning,
                banner.resetsAt,
            ),
        )

    /**
     * Only the first call applies the initial scope, so a later call cannot overwrite the user's
     * own choice.
     */
    private fun initialScopeApplied(initial: List<BrainId>, state: LocalState): LocalState =
        if (state.scopeInitialized) {
            state
        } else {
            state.copy(selectedBrainIds = initial, scopeInitialized = true)
        }

    private fun brainToggled(id: BrainId, state: LocalState): LocalState {
        val selected = state.selectedBrainIds
        val next = if (id in selected) selected - id else selected + id
        // The limit is checked on the toggled set, so the selection is left unchanged and only the
        // error is set. For example, with a limit of 3 and three brains selected, adding a fourth
        // reports ScopeTooLarge(3, 4, false).
        return if (next.size > config.maxBrainsPerQuestion) {
            state.copy(operationError = AskUiError.ScopeTooLarge(config.maxBrainsPerQuestion, next.size, false))
        } else {
            // Keep only the selected documents whose brain is still in scope.
            val kept = uiState.value.availableDocuments
                .filter { it.id in state.selectedDocumentIds && it.brainId in next }
                .map { it.id }
            state.copy(selectedBrainIds = next, selectedDocumentIds = kept, operationError = null)
        }
    }

    /**
     * Unlike brains, documents have no count limit when toggled.
     */
    private fun documentToggled(id: DocumentId, state: LocalState): LocalState {
        val selected = state.selectedDocumentIds
        return state.copy(
            selectedDocumentIds = if (id in selected) selected - id else selected + id,
        )
    }

    private fun scopeSelectionPruned(
        keptBrains: List<BrainId>,
        keptDocuments: List<DocumentId>,
        state: LocalState,
    ): LocalState =
        state.copy(selectedBrainIds = keptBrains, selectedDocumentIds = keptDocuments)

    // A running ask keeps its execution state and draft when the user switches threads.
    private fun selectThreadState(threadId: ChatThreadId, current: LocalState): LocalState =
        if (current.running) {
            // While running, only the selection and the error change; the draft and execution
            // state stay with the run.
            current.copy(selectedThreadId = threadId, operationError = null)
        } else {
            current.copy(
                selectedThreadId = threadId,
                executionState = AskExecutionState.Idle,
                currentAssistantDraft = null,
                operationError = null,
            )
        }

    private fun runInProgressState(current: LocalState): LocalState =
        current.copy(operationError = AskUiError.RunInProgress)

    private fun validationErrorState(validationError: AskUiError, current: LocalState): LocalState =
        current.copy(operationError = validationError)

    // Holds the question back until the user has signed in.
    private fun signInOfferedState(question: String, current: LocalState): LocalState =
        current.copy(pendingQuestion = question, signInGate = SignInGateUi.Offered)

    private fun passagesLoadedState(
        batch: Map<ChatMessageId, List<CitationPassage>>,
        current: LocalState,
    ): LocalState =
        current.copy(passages = current.passages + batch)

    private fun pickedChoiceState(reply: String, current: LocalState): LocalState =
        current.copy(composerText = reply)

    // Only the prompt that was answered is closed; a newer prompt stays open.
    private fun answeredRunPromptState(promptId: String, current: LocalState): LocalState =
        if (current.runPrompt?.promptId == promptId) current.copy(runPrompt = null) else current

    private fun runPromptShownState(event: ChatExecutionEvent.PromptRequested, current: LocalState): LocalState =
        current.copy(
            runPrompt = RunPromptUi(
                event.promptId,
                event.prompt,
                runPromptTexts.of(event.prompt),
                current.runThreadId,
            ),
        )

    private fun stopState(turnId: ChatTurnId?, current: LocalState): LocalState = current.copy(
        executionState = if (turnId != null) AskExecutionState.Cancelled(turnId) else AskExecutionState.Idle,
        currentAssistantDraft = null,
        activity = current.activity?.ended(ActivityPhase.STOPPED, clock.instant()),
    )

    // The run is executed on the thread that is selected when it starts.
    private fun collectStartState(doubleCheck: Boolean, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Retrieving,
        currentAssistantDraft = null,
        operationError = null,
        activity = RunActivity(
            turnId = null,
            threadId = current.selectedThreadId,
            startedAt = sentAt,
            doubleCheck = doubleCheck,
        ),
        runThreadId = current.selectedThreadId,
    )

    private fun collectFailedState(error: ChatException, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Failed(error.error.toAskUiError(), currentTurnId),
    )

    private fun clearRunPromptState(current: LocalState): LocalState =
        if (current.runPrompt == null) current else current.copy(runPrompt = null)

    private fun collectStopState(turnId: ChatTurnId?, current: LocalState): LocalState = current.copy(
        executionState = if (turnId != null) AskExecutionState.Cancelled(turnId) else AskExecutionState.Idle,
        currentAssistantDraft = null,
        activity = current.activity?.ended(ActivityPhase.STOPPED, clock.instant()),
    )

    // Folds the event into the live activity; a terminal event also closes any open prompt.
    private fun reduceActivityState(event: ChatExecutionEvent, current: LocalState): LocalState {
        // With no live activity, one is built from the run's thread, not the selected one, so
        // events still land on the right thread after a thread switch.
        val activity = current.activity ?: RunActivity(
            turnId = currentTurnId,
            threadId = current.runThreadId,
        )
        // A non-terminal event leaves any open prompt as it is.
        val prompt = current.runPrompt?.takeUnless { event.isTerminal() }
        return current.copy(
            activity = ActivityReducer.reduce(activity, event, clock.instant()),
            runPrompt = prompt,
        )
    }

    private fun retrievingResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Retrieving)

    private fun retrievalSummaryState(turnId: ChatTurnId?, summary: RetrievalSummary, current: LocalState): LocalState =
        current.copy(retrievalSummaries = if (turnId == null) current.retrievalSummaries else current.retrievalSummaries + (turnId to summary))

    private fun generatingState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Generating, currentAssistantDraft = "")

    private fun textDeltaState(event: ChatExecutionEvent.TextDelta, current: LocalState): LocalState =
        current.copy(
            currentAssistantDraft = current.currentAssistantDraft.orEmpty() + event.text,
        )

    private fun hiddenDetailsState(hiddenDetails: HiddenDetails?, turnId: ChatTurnId?, current: LocalState): LocalState =
        current.copy(
            executionState = AskExecutionState.Idle,
            currentAssistantDraft = null,
            hiddenDetails = if (hiddenDetails != null && turnId != null) {
                (current.hiddenDetails + (turnId to hiddenDetails)).newest(MAX_HIDDEN_DETAILS)
            } else {
                current.hiddenDetails
            },
        )

    // A kept question is parked behind the trial offer; otherwise the run fails.
    private fun keptOrFailedState(kept: String?, failure: AskUiError, current: LocalState): LocalState =
        if (kept != null) {
            current.copy(
                executionState = AskExecutionState.Idle,
                pendingQuestion = kept,
                trialGate = TrialGateUi.Offered,
            )
        } else {
            current.copy(executionState = AskExecutionState.Failed(failure, currentTurnId))
        }

    private fun retrievingState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Retrieving)

    private fun generatingResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Generating)

    private fun idleResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Idle, currentAssistantDraft = null)

    private fun limitReachedState(event: ChatExecutionEvent.LimitReached, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Failed(AskUiError.RunLimitReached(event.limit), currentTurnId),
    )

    /** Records [brain] as having been offered the grow prompt; [first] tells whether it was new. */
    private fun growPromptSettings(first: Ref.BooleanRef, brain: String, current: AppSettings): AppSettings {
        // Written through the ref because the return value carries the settings; it is true only
        // when the brain was not yet recorded, and a repeat leaves the settings untouched.
        first.element = brain !in current.growPromptBrainIds
        return if (first.element) {
            current.copy(growPromptBrainIds = current.growPromptBrainIds + brain)
        } else {
            current
        }
    }

    private fun growPromptState(brain: String, turnId: ChatTurnId, current: LocalState): LocalState =
        current.copy(growPrompt = GrowPromptUi(BrainId(brain), turnId))

    private fun firstRunState(action: AskAction.FirstRunStarted, current: LocalState): LocalState = current.copy(
        trialGate = null,
        coach = FirstRunCoach.PointAtCitation,
        firstRunSample = action.sample,
    )

    private fun trialSigningInState(current: LocalState): LocalState =
        current.copy(trialGate = TrialGateUi.SigningIn)

    private fun trialGateState(phase: TrialGateUi, current: LocalState): LocalState =
        current.copy(trialGate = phase)

    private fun trialStartingState(current: LocalState): LocalState =
        current.copy(trialGate = TrialGateUi.Starting("Starting your trial\u2026"))

    private fun trialClearedState(current: LocalState): LocalState =
        current.copy(pendingQuestion = null, trialGate = null)

    private fun providerNotConfiguredState(current: LocalState): LocalState =
        current.copy(operationError = AskUiError.ProviderNotConfigured)

    private fun signInSigningInState(current: LocalState): LocalState =
        current.copy(signInGate = SignInGateUi.SigningIn)

    private fun signInFailedState(current: LocalState): LocalState =
        current.copy(signInGate = SignInGateUi.SignInFailed)

    // A cancelled sign-in goes back to offering it; the parked question stays for the next try.
    private fun clearSignInAttemptState(current: LocalState): LocalState = current.copy(
        trialGate = if (current.trialGate == TrialGateUi.SigningIn) TrialGateUi.Offered else current.trialGate,
        signInGate = if (current.signInGate == SignInGateUi.SigningIn) SignInGateUi.Offered else current.signInGate,
    )

    // Once signed in, the gate closes and the parked question is sent.
    private fun continueAfterSignInState(current: LocalState): LocalState =
        current.copy(signInGate = null, pendingQuestion = null)

    /**
     * Immutable snapshot; every field has a default, so a bare constructor call gives the empty
     * screen. tipSeed is drawn once per construction, and copy() keeps the existing seed unless
     * one is passed, so tips stay stable across updates. The per-turn maps are keyed by
     * ChatTurnId, while passages are keyed by the assistant ChatMessageId.
     */
    data class LocalState(
        val selectedThreadId: ChatThreadId? = null,
        val selectedBrainIds: List<BrainId> = emptyList(),
        val selectedDocumentIds: List<DocumentId> = emptyList(),
        val scopeInitialized: Boolean = false,
        /** Per-ViewModel seed; defaults to a fresh random value. */

        val tipSeed: Long = Random.nextLong(),
        val composerText: String = "",
        val executionState: AskExecutionState = AskExecutionState.Idle,
        val currentAssistantDraft: String? = null,
        val operationError: AskUiError? = null,
        val dialog: AskDialogState? = null,
        val citationPopover: CitationPopoverState? = null,
        /** Message id whose Sources source-card list is revealed, or null. */

        val sourcesFor: ChatMessageId? = null,
        val sourceDatings: Map<DocumentVersionId, DocumentDating> = emptyMap(),
        /** Per-message resolved citation passages, keyed by the assistant message id. */

        val passages: Map<ChatMessageId, List<CitationPassage>> = emptyMap(),
        /** Per-turn retrieval summaries, keyed by the turn id. */

        val retrievalSummaries: Map<ChatTurnId, RetrievalSummary> = emptyMap(),
        /** Per-turn scoring details, keyed by the turn id, like [retrievalSummaries]. */

        val hiddenDetails: Map<ChatTurnId, HiddenDetails> = emptyMap(),
        /** Per-turn answer timing, keyed by the turn id, like [retrievalSummaries]. */

        val answerTimings: Map<ChatTurnId, AnswerTimingUi> = emptyMap(),
        /** Ephemeral run activity. */

        val activity: RunActivity? = null,
        /** Thread the in-flight ask was started against. */

        val runThreadId: ChatThreadId? = null,
        /** Question parked while a sign-in gate resolves. */

        val pendingQuestion: String? = null,
        /** The trial gate shown for a signed-out ask (see [TrialGateUi]). */

        val trialGate: TrialGateUi? = null,
        /** The typed sign-in gate shown when an ask needs sign-in (see [SignInGateUi]). */

        val signInGate: SignInGateUi? = null,
        /** The first-run coach step (see [FirstRunCoach]), or null. */

        val coach: FirstRunCoach? = null,
        /** True while this session uses the bundled sample. */

        val firstRunSample: Boolean = false,
        /** The grow prompt, or null. */

        val growPrompt: GrowPromptUi? = null,
        /** The run prompt state; see [RunPromptUi]. */

        val runPrompt: RunPromptUi? = null,
        /** Transient dismissal of the usage banner. */

        val usageBannerDismissed: DismissedUsageBanner? = null,
    ) {
        /** True while a turn is actively retrieving/generating. */
        val running: Boolean
            get() =
                executionState is AskExecutionState.Retrieving || executionState is AskExecutionState.Generating

        /**
         * The execution state to SHOW for the selected thread. A running turn is bound to
         * [runThreadId], so while another thread (or none) is selected it shows as idle.
         */
        val visibleExecution: AskExecutionState
            get() =
                if (running && runThreadId != null &&
                    (selectedThreadId == null || runThreadId != selectedThreadId)
                ) {
                    // A run started on one thread stays hidden while the user views another thread
                    // or none, so its spinner never shows on the wrong conversation. If
                    // runThreadId is null while running, this branch is skipped and the real state
                    // shows.
                    AskExecutionState.Idle
                } else {
                    // Non-running states pass through whatever thread is selected. A running state
                    // shows only when its thread is the selected one or runThreadId is null.
                    executionState
                }
    }
}

// Number of finished turns whose hidden details are kept.
private const val MAX_HIDDEN_DETAILS = 50

/** Per-turn retention limits for details kept in memory. */
private const val MAX_TURNS_WITH_HIDDEN_DETAILS = 50
/**
 * Timing follows the hidden-details limit, so changing that one changes both.
 */
private const val MAX_TURNS_WITH_TIMING = MAX_TURNS_WITH_HIDDEN_DETAILS
/**
 * Degraded details are kept for fewer turns (20) than hidden details and timing (50).
 */
private const val MAX_TURNS_WITH_DEGRADED = 20
private const val GROW_PROMPT_MAX_DOCUMENTS = 5

/** The map's newest [count] entries, preserving insertion order. */
private fun <K, V> Map<K, V>.newest(count: Int): Map<K, V> =
    if (size <= count) this else entries.drop(size - count).associate { it.key to it.value }

/** Finalize a run's activity snapshot as the turn settles. */
fun RunActivity.ended(phase: ActivityPhase, now: Instant): RunActivity {
    // DONE and DONE_UNCHECKED both settle the activity. Only then are calls marked done and
    // still-READING files shown as READ. Other phases leave calls and files as they were.
    val done = phase == ActivityPhase.DONE || phase == ActivityPhase.DONE_UNCHECKED
    // An existing endedAt is kept, so settling an already-ended run does not move its end time.
    return copy(
        calls = calls.map { if (done) it.copy(done = true) else it },
        files = files.map { file ->
            if (done && file.progress == FileProgress.READING) file.copy(progress = FileProgress.READ) else file
        },
        endedAt = endedAt ?: now,
        phase = phase,
    )
}

/** The scope tray's row for this document from its persisted status. */
private fun Document.toScopeItem(selected: Boolean) = ScopeDocumentItem(
    id = id,
    brainId = brainId,
    name = displayName,
    ready = status == DocumentStatus.Ready,
    failed = status is DocumentStatus.Failed,
    selected = selected,
    missing = status == DocumentStatus.MissingAtSource,
)

/** `null` = not yet observed; empty = none; otherwise loaded. */
private fun contentState(observed: List<*>?): ContentState = when {
    // Not yet observed stays distinct from empty, so the tray shows Unknown instead of "none"
    // while loading.
    observed == null -> ContentState.Unknown
    observed.isEmpty() -> ContentState.Empty
    else -> ContentState.Loaded
}

/** Domain failure → a stable, content-free diagnostic `error_code`. */
private fun ChatExecutionError.reportCode(): String = when (this) {
    is ChatExecutionError.AIFailed -> "ai_${error::class.simpleName}"
    is ChatExecutionError.SearchFailed -> "search_$code"
    is ChatExecutionError.AgentFailed -> "agent_$code"
    else -> this::class.simpleName ?: "unknown"
}

/** Failure class — the [AIError] subtype for provider failures, the error's own class name otherwise. */
private fun ChatExecutionError.errorClass(): String? =
    ((this as? ChatExecutionError.AIFailed)?.error ?: this)::class.simpleName

/**
 * Where the run failed — the [AIError]'s own failure stage for provider failures, `quota` for
 * limits, `unknown` otherwise.
 */
private fun ChatExecutionError.failureStage(): String = when (this) {
    is ChatExecutionError.AIFailed -> error.failureStage()
    is ChatExecutionError.LimitReached -> "quota"
    else -> "unknown"
}

/** Coarse `model_provider`: the product ([AiRoute.DORDATRO_AI]), the user's own key or local, never a vendor name. */
private fun AiRoute.reportProvider(): String = when (this) {
    // These are coarse report labels; keep vendor names out of them.
    AiRoute.DORDATRO_AI -> "dordatro"
    AiRoute.OWN_KEY -> "own_key"
    AiRoute.LOCAL -> "local"
}

/** Hosted routes report no model; own key reports coarse `custom`. */
private fun AiRoute.reportModel(): String? = when (this) {
    // The hosted route reports no model at all.
    AiRoute.DORDATRO_AI -> null
    AiRoute.OWN_KEY -> "custom"
    AiRoute.LOCAL -> "local"
}

/**
 * Provider HTTP status when the failure carries one: `ProviderRejectedRequest` and
 * `UnknownProviderFailure` only.
 */
private fun ChatExecutionError.httpStatus(): Int? = when (val ai = (this as? ChatExecutionError.AIFailed)?.error) {
    is AIError.ProviderRejectedRequest -> ai.httpStatus
    is AIError.UnknownProviderFailure -> ai.httpStatus
    else -> null
}
