package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.ModelPreflight
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

public class AskViewModel(
    private val scope: CoroutineScope,
    private val citationPreview: CitationPreviewService,
    private val logger: Logger,
    /** Usage snapshot service; null disables usage refresh. */
    private val usage: DordatroAiUsageService? = null,
    /** Re-evaluates the agent's model eligibility. */
    private val agentPreflight: (suspend (WorkspaceId) -> ModelPreflight)? = null,
    /** Reads this device's standing. */
    private val deviceStanding: (suspend () -> DeviceStanding)? = null,
    /** Batch lookup of the dates of an answer's sources. */
    private val sourceDating: DocumentDateRepository? = null,
    private val deviceStandingState: MutableStateFlow<DeviceStanding?> =
        MutableStateFlow(null),
    private val uiState: StateFlow<AskUiState>
    ) {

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
        scope.launch { refreshUsageAction(svc, workspaceId) }
    }

    private fun openCitation(action: AskAction.CitationClicked) {
        // Captured before launching, so results apply to the workspace where the click happened.
        val activeWorkspaceId = getActiveWorkspaceId()
        // Opening any citation satisfies the coach.
        if (localFor(activeWorkspaceId).coach == FirstRunCoach.PointAtCitation) {
            updateLocal(activeWorkspaceId) {
                it.copy(
                    coach = FirstRunCoach.Hidden,
                    coachDismissed = true,
                )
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
                        null,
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

}
