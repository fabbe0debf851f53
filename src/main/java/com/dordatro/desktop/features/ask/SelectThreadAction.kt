package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Opens the thread under [key]: switches to its stored workspace first, then mirrors its scope into the composer.
 * Silently no-ops when the thread can't be read or the workspace switch fails.
 */
internal class SelectThreadAction(
    private val workspaceId: WorkspaceId,
    private val viewModel: AskViewModel,
    private val key: ChatThreadId,
) {
    suspend fun run() {
        val thread = runCatching { viewModel.chatRepository.getThread(key) }.getOrNull() ?: return
        if (thread.workspaceId != workspaceId) {
            // The old workspace's selection is cleared first, so it never keeps pointing at
            // another workspace's thread.
            viewModel.updateLocal(workspaceId) { it.copy(selectedThreadId = null) }
            // If the switch fails, the method returns with that selection already cleared.
            runCatching { viewModel.workspaceSession.switchTo(thread.workspaceId) }.getOrElse { return }
            viewModel.updateLocal(thread.workspaceId) { it.copy(selectedThreadId = key) }
        }
        // Without a stored scope, the composer's current scope is left unchanged.
        val scope = thread.currentScope ?: return
        // Only `Brain` scopes carry a document filter. Any other scope clears the document ids.
        viewModel.updateLocal(thread.workspaceId) {
            it.copy(
                selectedBrainIds = scope.brainScope?.brainIds ?: emptyList(),
                selectedDocumentIds = (scope as? AgentKnowledgeScope.Brain)?.documentFilter ?: emptyList(),
            )
        }
    }
}
