package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.ModelPreflight
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.chat.ActiveRun
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatDayGrouping
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.platform.RevealOutcome
import com.dordatro.desktop.core.product.ChatTip
import com.dordatro.desktop.core.product.JobPrompt
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AnswerTablesConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.components.AnswerTableLimits
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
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
    private val chatRepository: ChatRepository,
    private val sendChatMessage: SendChatMessageUseCase,
    private val brainRepository: BrainRepository,
    private val workspaceSession: WorkspaceSession,
    private val providerSettings: AIProviderSettings,
    private val settingsStore: SettingsStore,
    private val citationPreview: CitationPreviewService,
    private val logger: Logger,
    private val clock: Clock,
    private val config: ChatConfig,
    private val aiConfiguration: WorkspaceAiConfigurationResolver?,
    private val usage: DordatroAiUsageService?,
    private val runLifecycle: RunLifecycle?,
    private val activeRun: StateFlow<ActiveRun>?,
    private val agentPreflight: (suspend (WorkspaceId) -> ModelPreflight)?,
    /** Documents of a brain, for the selected-document scope picker. */
    private val documentsOf: ((BrainId) -> Flow<List<Document>>)?,
    /** Document counts per brain. */
    private val documentCounts: Flow<Map<BrainId, BrainDocumentCounts>>?,
    private val questionComing: (() -> Unit)?,
    private val warmOnEveryEntry: Boolean,
    /** Poked on every local-model change. */
    private val localState: Flow<Unit>?,
    private val localStatus: (() -> String)?,
    private val localModelName: (() -> String)?,
    private val chatTips: StateFlow<List<ChatTip>>?,
    /** Starts the trial on demand; null when there is no in-app trial gate. */
    private val startTrial: (suspend () -> TrialStart)?,
    private val signIn: (suspend () -> Boolean)?,
    private val cancelSignIn: () -> Unit,
    private val accountChanges: Flow<Unit>?,
    private val answerTimer: Boolean,
    private val revealDocument: (suspend (DocumentId) -> RevealOutcome)?,
    /** Re-reads the account's standing. */
    private val deviceStanding: (suspend () -> DeviceStanding)?,
    private val deviceMoved: Flow<Unit>?,
    private val accountPlan: Flow<AskAccountPlan>?,
    private val refreshAccountPlan: (suspend () -> Unit)?,
    private val journey: UsageReporter,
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
    private val deviceStandingState = MutableStateFlow<DeviceStanding?>(null)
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
            resolved = route?.runtime,
            snapshotState = snapshotState,
            executionRunning = execution == AskExecutionState.Running,
        )
    }

    // flatMapLatest drops the previous workspace's thread, count and preview observers on every
    // switch.
    private val threadsFlow: Flow<Triple<List<ChatThread>, Map<ChatThreadId, Int>, Map<ChatThreadId, String>>> =
        workspaceSession.activeWorkspace.flatMapLatest { workspace ->
            combine(
                chatRepository.observeThreads(workspace.id),
                chatRepository.countGroundedMessagesPerThread(workspace.id),
                chatRepository.observeThreadPreviews(workspace.id),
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
            else chatRepository.observeThread(threadId).map { it.messages }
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
    private val uiState: StateFlow<AskUiState> = combine(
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
                    answerTiming = localState.answerTimings[item.message.turnId].takeIf { isAssistant },
                )
            },
            messagesState = contentState(messagesOrNull),
            scopeBrains = brains.map { brain ->
                ScopeBrainItem(brain.id, brain.name, brain.id in localState.selectedBrainIds)
            },
            brainsState = contentState(brainsOrNull),
            composerText = localState.composerText,
            execution = localState.visibleExecution,
            currentAssistantDraft = localState.currentAssistantDraft,
            operationError = localState.operationError,
            provider = provider,
            dialog = localState.dialog,
            citationPopover = localState.citationPopover,
            sourcesFor = localState.sourcesFor,
            retrievalSummaries = localState.retrievalSummaries,
            // Only the visible thread shows its run.
            activity = localState.activity?.takeIf { it.threadId == localState.selectedThreadId },
            running = localState.running,
            routeBadge = routeBadge(provider),
            routeSummary = routeSummary(provider),
            failedAnswerTiming = (localState.visibleExecution as? AskExecutionState.Failed)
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
            state.copy(pinnedThreadIds = pins, pinLimitReached = limitReached)
        }
        .combine(activeRun ?: flowOf(null)) { state, run -> state.copy(running = state.running || run != null) }
        .combine(
            documentsFlow.combine(currentLocal) { documents, local -> documents to local.selectedDocumentIds },
        ) { state, (documents, selectedDocumentIds) ->
            state.copy(documents = documents, selectedDocumentIds = selectedDocumentIds)
        }
        .combine(workspaceSession.activeWorkspace) { state, workspace ->
            val personal = workspace.type == WorkspaceType.PERSONAL
            // The trial is offered only in a personal workspace and only when a trial starter was
            // supplied.
            state.copy(personalWorkspace = personal, trialOffered = personal && startTrial != null)
        }
        .combine(scopeDocumentCountFlow) { state, count -> state.copy(scopeDocumentCount = count) }
        .combine(scopesByTurn) { state, scopes -> state.copy(scopesByTurn = scopes) }
        .combine(partialTurns.combine(uncheckedTurns, ::Pair)) { state, (partial, unchecked) ->
            state.copy(
                messages = state.messages.map { item ->
                    item.copy(partial = item.turnId in partial, unchecked = item.turnId in unchecked)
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
                tableLimits = tableLimits,
                aiNotice = aiNotice,
                answerTimer = answerTimer,
            )
        }
        .combine(jobPrompts ?: flowOf(emptyList())) { state, jobs ->
            state.copy(jobCards = jobs.mapNotNull(::jobCard), canExportAnswers = answerExport != null)
        }
        .stateIn(scope, SharingStarted.Eagerly, AskUiState(tableLimits = tableLimits, aiNotice = aiNotice))

    // Each collector below runs in the given scope for as long as that scope lives.
    init {
        deviceMoved?.let { moves ->
            scope.launch {
                moves.collect {
                    // With no standing reader, moves are ignored and the last known standing
                    // stays.
                    val standing = deviceStanding?.invoke() ?: return@collect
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
                        selectedBrainIds = local.selectedBrainIds.filterTo(mutableSetOf()) { it in present },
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
}
