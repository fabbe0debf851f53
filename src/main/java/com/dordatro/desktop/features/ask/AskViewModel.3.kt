package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.export.ExportRequestClassifier
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.RevealOutcome
import com.dordatro.desktop.core.product.JobPrompt
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AnswerTablesConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.Strings
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Keeps a LocalState per workspace, so switching workspaces leaves other chats intact. A null
 * optional collaborator turns its feature off rather than failing.
 */
class AskViewModel(
    private val scope: CoroutineScope,
    private val repository: ChatRepository,
    private val sendChatMessage: SendChatMessageUseCase,
    private val brainRepository: BrainRepository,
    internal val workspaceSession: WorkspaceSession,
    private val settings: AIProviderSettings,
    private val store: SettingsStore,
    private val citationPreviewService: CitationPreviewService,
    private val logger: Logger,
    private val clock: Clock,
    private val config: ChatConfig = ChatConfig.default,
    private val resolver: WorkspaceAiConfigurationResolver? = null,
    private val usage: DordatroAiUsageService? = null,
    private val lifecycle: RunLifecycle? = null,
    private val extraState: StateFlow<*>? = null,
    private val suspendHook: (suspend (Any?) -> Any?)? = null,
    private val onEvent: ((Any?) -> Unit)? = null,
    private val events: Flow<*>? = null,
    private val localModelName: (() -> String?)? = null,
    private val firstOption: Boolean = true,
    private val moreEvents: Flow<*>? = null,
    private val onFirstAction: (() -> Unit)? = null,
    private val onSecondAction: (() -> Unit)? = null,
    private val moreState: StateFlow<*>? = null,
    private val onFirstValue: ((Any?) -> Unit)? = null,
    private val onSecondValue: ((Any?) -> Unit)? = null,
    private val onDefaultAction: () -> Unit = {},
    private val otherEvents: Flow<*>? = null,
    private val secondOption: Boolean = false,
    /** Reveals a cited document; null when revealing is unavailable. */
    private val revealDocument: (suspend (DocumentId) -> RevealOutcome)? = null,
    private val onThirdValue: ((Any?) -> Unit)? = null,
    private val laterEvents: Flow<*>? = null,
    private val lastEvents: Flow<*>? = null,
    private val onOpenCitedSource: ((String) -> Unit)? = null,
    internal val journey: UsageReporter = UsageReporter.none,
    private val answerTableConfig: AnswerTablesConfig = AnswerTablesConfig(),
    private val richRendering: Boolean = true,
    private val documentDateRepository: DocumentDateRepository? = null,
    private val promptTexts: RunPromptTexts = RunPromptTexts.PRODUCTION,
    /** Exports a chat answer; null when exporting is unavailable. */
    private val answerExport: AnswerExporter? = null,
    private val jobPrompts: StateFlow<List<JobPrompt>>? = null,
) {
    private val locals = MutableStateFlow<Map<WorkspaceId, LocalState>>(emptyMap())
    // Read from the session on every access, so it always follows the currently active workspace.
    private val activeWorkspaceId: WorkspaceId get() = workspaceSession.activeWorkspace.value.id

    /** The route the latest turn resolved to; drives the route badge and summary. */
    private val resolvedRouteFlow = MutableStateFlow<AiRoute?>(null)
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
            AiRoute.DORDATRO -> "Dordatro AI"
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
            AiRoute.DORDATRO -> AiRouteSummary(false, "Dordatro AI", null)
            AiRoute.OWN_KEY -> AiRouteSummary(false, ownKeyProvider, ownKeyModel)
        }
    }

    // A workspace with no stored entry reads as a fresh LocalState. Nothing is stored until an
    // update happens.
    private fun localFor(workspaceId: WorkspaceId): LocalState = locals.value[workspaceId] ?: LocalState()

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
            reveal(documentId)
        }
    }

    private val uiState: StateFlow<AskUiState>

    /** A new chat gets a fresh token; a running turn keeps its execution state. */
    internal fun newChat(state: LocalState): LocalState =
        if (state.running) {
            // A running turn keeps its execution and failure, so the in-flight turn is not reset.
            // Only the chat identity and notice change. The fresh random token makes two new chats
            // in a row differ even though both have a null chatId.
            state.copy(chatId = null, chatToken = Random.nextLong(), notice = null)
        } else {
            state.copy(
                chatId = null,
                chatToken = Random.nextLong(),
                execution = AskExecutionState.Idle,
                failure = null,
                notice = null,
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
            newChat(it).copy(draft = prompt.prompt, openedJob = action.job)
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
            newChat(it).copy(draft = question)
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
            updateLocal(workspaceId) { it.copy(draft = "", exportWithoutAnswer = true) }
        } else {
            updateLocal(workspaceId) { it.copy(draft = "") }
            openSaveDocument(workspaceId, answer.id, UsageEvent.ExportSource.CHAT, request.asksForPdf)
        }
        return true
    }
}
