package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.chat.AgentRunEngine
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.EvidenceService
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.ScopedKnowledgeSearch
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.chat.WorkspaceRunGovernor
import com.dordatro.desktop.core.data.chat.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Grouped wiring for the chat / RAG / citation cluster.
 */
class ChatComponents internal constructor(
    val chatRepository: ChatRepository,
    val scopedKnowledgeSearch: ScopedKnowledgeSearch,
    val evidence: EvidenceService,
    val sendChatMessage: SendChatMessageUseCase,
    val citationPreview: CitationPreviewService,
    val usage: DordatroAiUsageService? = null,
    val aiConfiguration: WorkspaceAiConfigurationResolver? = null,
    val lifecycleEpoch: WorkspaceLifecycleEpoch,
    val runGovernor: WorkspaceRunGovernor,
    private val runScope: CoroutineScope,
    internal val runEngine: AgentRunEngine,
) : AutoCloseable {
    private companion object {
        const val CLOSE_GRACE_MILLIS = 2_000L
    }

    /**
     * Blocks the calling thread until lifecycle cancellation returns or the grace period ends.
     */
    override fun close() {
        // Give running agent runs a bounded grace period to cancel before tearing down.
        runBlocking {
            // On timeout the block is abandoned and its null result ignored, so teardown below
            // still runs.
            withTimeoutOrNull(CLOSE_GRACE_MILLIS) {
                runGovernor.cancelForLifecycle(LifecycleCancelReason.SHUTDOWN)
            }
        }
        // Closed only after the cancel request, so that request reaches a governor that is still
        // open.
        runGovernor.close()
        // Cancelled last, which stops any run coroutines still active once the grace period has
        // passed.
        runScope.cancel()
    }
}
