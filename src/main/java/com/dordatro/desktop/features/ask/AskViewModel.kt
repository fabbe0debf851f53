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
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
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
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.platform.RevealOutcome
import com.dordatro.desktop.core.product.ChatTip
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.components.AnswerTableLimits
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.Pair
import kotlin.Triple

/**
 * State holder for the Ask screen. Shared state runs in the given scope, and each nullable
 * dependency stands for a feature that is unavailable, so code reading it must handle null.
 */
class AskViewModel(
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val sendChatMessage: SendChatMessageUseCase,
    private val brainRepository: BrainRepository,
    private val workspaceSession: WorkspaceSession,
    private val providerSettings: AIProviderSettings,
    /** App settings. */
    private val settingsStore: SettingsStore,
    private val citationPreview: CitationPreviewService,
    private val logger: Logger,
    private val clock: Clock,
    private val config: ChatConfig,
    /** Resolves the AI configuration for this workspace; `null` when unavailable. */
    private val aiConfiguration: WorkspaceAiConfigurationResolver?,
    /** The DORDATRO-AI usage service behind the usage banner; `null` when unavailable. */
    private val usage: DordatroAiUsageService?,
    private val runLifecycle: RunLifecycle?,
    private val activeRun: StateFlow<ActiveRun>?,
    /** Checks the local model before Local Ask routes a message to it; `null` when unavailable. */
    private val agentPreflight: (suspend (WorkspaceId) -> ModelPreflight)?,
    /** Observes a brain's documents; `null` when unavailable. */
    private val documentsOf: ((BrainId) -> Flow<List<Document>>)?,
    /** Every brain's indexed-document counts, streamed; `null` when unavailable. */
    private val documentCounts: Flow<Map<BrainId, BrainDocumentCounts>>?,
    /** Fired the moment a question is sent. */
    private val questionComing: (() -> Unit)?,
    /** Whether the local provider's warm-up is kicked on every entry to Ask. */
    private val warmOnEveryEntry: Boolean,
    /** The local provider's serving state changes, pushed. */
    private val localState: Flow<Unit>?,
    private val localStatus: (() -> String)?,
    /** The local model's display name for the local route's label. */
    private val localModelName: (() -> String)?,
    /** The rotating tips under the input on an empty thread. */
    private val chatTips: StateFlow<List<ChatTip>>?,
    /** Starts the trial on this device. */
    private val startTrial: (suspend () -> TrialStart)?,
    /** Signs in from Ask; true on success. */
    private val signIn: (suspend () -> Boolean)?,
    /** Abandons a pending sign-in. */
    private val cancelSignIn: () -> Unit,
    /** Account changes the user drove from Ask. */
    private val accountChanges: Flow<Unit>?,
    /** Whether the run timer is shown while the answer is being thought out. */
    private val answerTimer: Boolean,
    /** Reveals a cited source document. */
    private val revealDocument: (suspend (DocumentId) -> RevealOutcome)?,
    /** Revalidates this device's standing against the backend. */
    private val deviceStanding: (suspend () -> DeviceStanding)?,
    /** Emits when the device's standing changes. */
    private val deviceMoved: Flow<Unit>?,
    /** The signed-in account's plan, observed; `null` when signed out. */
    private val accountPlan: Flow<AskAccountPlan?>?,
    /** Re-reads the account plan from the backend. */
    private val refreshAccountPlan: (suspend () -> Unit)?,
    /** The journey usage reporter. */
    private val journey: UsageReporter,
    private val aiNotice: Boolean,
    /** Per-document dating of sources. */
    private val sourceDating: DocumentDateRepository?,
    /** The texts for model-bound run messages. */
    private val runPromptTexts: RunPromptTexts,
    /** Saves a table answer. */
    private val answerExport: AnswerExporter?,
    /** The curated prompt tiles under the input. */
    private val jobPrompts: StateFlow<List<com.dordatro.desktop.core.product.JobPrompt>>?,
    /** Table-output limits; `null` when unavailable. */
    private val tableLimits: AnswerTableLimits?,
) {
    // The job and time of the question last sent.
    private var sentJob: UsageEvent.Job? = null
    // Set together with sentJob for the question last sent.
    private var sentAt: Instant? = null

    private var signInAttempt: Int = 0

    // Stays Unknown until a standing is set.
    private val deviceStandingState = MutableStateFlow<DeviceStanding>(DeviceStanding.Unknown)

    // Local-route state per workspace.
    private val locals = MutableStateFlow<Map<WorkspaceId, LocalState>>(emptyMap())

    // The provider state and the resolved route both start on the cloud route.
    private val providerState = MutableStateFlow(AskProviderState(activeRoute = AiRoute.Cloud))

    // Keyed by turn, so each turn keeps its own clarification choices.
    private val choicesByTurn = MutableStateFlow<Map<ChatTurnId, List<ClarificationChoice>>>(emptyMap())

    // The documents each turn was scoped to.
    private val scopesByTurn = MutableStateFlow<Map<ChatTurnId, List<DocumentId>>>(emptyMap())

    // The persisted turns whose answer was cut short.
    private val partialTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())

    // The persisted turns the verifier could not check.
    private val uncheckedTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())

    // The persisted turns where the verifier explicitly failed.
    private val checkFailedTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())

    private var turnJob: Job? = null

    private var protectedCloud: Boolean = false

    // The local-route state of the active workspace.
    private val currentLocal: Flow<LocalState?> =
        combine(locals, workspaceSession.activeWorkspaceId) { byWorkspace, ws -> byWorkspace[ws] }

    // Readers see Cloud until a route is resolved.
    private val resolvedRouteFlow = MutableStateFlow<AiRoute>(AiRoute.Cloud)

    // The usage banner; `null` while it stays hidden.
    private val usageBannerFlow: Flow<AskUsageBanner?> = MutableStateFlow(null)

    /** The ownkey route's composer chip label. */
    private var ownKeyLabel: String? = null
    // Like ownKeyLabel, plain vars that are not observed.
    private var ownKeyProvider: String? = null
    private var ownKeyModel: String? = null

    // Each flatMapLatest cancels the previous inner flow when the brain or its documents change.
    // With no active brain or no document source, the repository is asked for threads over an
    // empty document list.
    private val threadsFlow: Flow<Triple<List<ChatThread>, Map<ChatThreadId, Int>, Map<ChatThreadId, String>>> =
        workspaceSession.activeBrainId
            .flatMapLatest { brainId ->
                brainId?.let { documentsOf?.invoke(it) } ?: flowOf(emptyList())
            }
            .flatMapLatest { docs -> chatRepository.observeActiveThreads(docs.map { it.id }) }
            .map {
                // Holds the threads, their message counts by thread id, and first questions by
                // thread id. Threads without a first question are absent from the third map, not
                // mapped to null.
                Triple(
                    it.map { row ->
                        row.thread
                    },
                    it.associate { r ->
                        r.thread.id to r.messageCount
                    },
                    // Each thread's first question, where it has one.
                    it.mapNotNull { r ->
                        r.firstQuestion?.let { q ->
                            r.thread.id to q
                        }
                    }.toMap(),
                )
            }

    // Starts false, so pinning is allowed until the limit is reported.
    private val pinLimitReached = MutableStateFlow(false)

    // Pairs each brain list with the workspace it was read for, so a consumer can tell which
    // workspace a late emission belongs to.
    private val brainsWithWorkspace: Flow<Pair<WorkspaceId?, List<Brain>>> =
        workspaceSession.activeWorkspaceId.flatMapLatest { ws ->
            brainRepository.observeByWorkspace(ws ?: WorkspaceId(""))
                .map { ws to it }
        }

    // A null workspace yields an empty list without touching the repository.
    private val brainsOrUnknown: Flow<List<Brain>> = workspaceSession.activeWorkspaceId.flatMapLatest { ws ->
        if (ws == null) {
            flowOf(emptyList())
        } else {
            brainRepository.observeByWorkspace(ws)
        }
    }

    // The selected brain's document count, or the sum over all brains when none is selected.
    private val scopeDocumentCountFlow: Flow<Int> = combine(
        brainsOrUnknown,
        workspaceSession.activeBrainId,
    ) { brains, brain -> brains to brain }
        .flatMapLatest { (brains, brain) ->
            if (brain != null) {
                // A selected brain counts its observed documents, and reads 0 when documentsOf is
                // null rather than falling back to the brain's documentCount. With no brain
                // selected, unknown counts add 0, e.g. 3, null and 5 give 8.
                documentsOf?.invoke(brain)?.map { docs -> docs.size } ?: flowOf(0)
            } else {
                flowOf(
                    brains.sumOf { b -> b.documentCount ?: 0 },
                )
            }
        }

    // Empty both when no brain is active and when documents cannot be observed.
    private val documentsFlow: Flow<List<Document>> = workspaceSession.activeBrainId
        .flatMapLatest { brainId ->
            if (brainId == null) {
                flowOf(emptyList())
            } else {
                documentsOf?.invoke(brainId) ?: flowOf(emptyList())
            }
        }

    private val messagesFlow = flowOf(emptyList<ChatMessageWithCitations>())

    private val feedbackFlow = flowOf(emptyMap<ChatMessageId, AnswerFeedback>())

    // A plain map, not a flow, so changes to it notify no observer.
    private var degradedByTurn: Map<ChatTurnId, String> = emptyMap()

    private val showInlineCitations = flowOf(false)

    // The three flows are shared while subscribed and kept alive 5 s after the last subscriber
    // leaves, so a brief unsubscribe does not restart them. Until the first combination, readers
    // see a default AskUiState. ownKeyLabel is a plain var read inside the combine, so a change to
    // it shows only when one of the three flows next emits.
    private val uiState: StateFlow<AskUiState> =
        combine(
            resolvedRouteFlow,
            usageBannerFlow,
            scopeDocumentCountFlow,
        ) { resolvedRoute, usageBanner, scopeDocumentCount ->
            AskUiState(
                resolvedRoute = resolvedRoute,
                usageBanner = usageBanner,
                scopeDocumentCount = scopeDocumentCount,
                ownKeyLabel = ownKeyLabel,
            )
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), AskUiState())

    private var trialGateCheck: Job? = null

    // These four describe the turn in progress and are plain vars, not observed state.
    private var currentTurnId: String? = null
    private var currentTurnQuestion: String? = null
    private var currentTurnWorkspaceId: String? = null
    private var currentTurnRoute: AiRoute? = null
}
