package com.dordatro.desktop.core.agent.tools

import com.dordatro.desktop.core.agent.prompt.RunPrompts
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Immutable per-run capabilities handed to the tools.
 * The derived brain-tool gate ([hasKnowledgeScope]) depends on both the scope and the source manifest.
 */
data class RunToolContext(
    val runId: String,
    val workspaceId: WorkspaceId,
    val scope: AgentKnowledgeScope,
    val manifest: SourceManifest,
    val profile: String,
    val binding: ModelBinding?,
    val cursorKey: ByteArray,
    val features: Set<String> = emptySet(),
    /** Profile/connection override prompts of this run. */
    val prompts: RunPrompts = RunPrompts.NONE,
    /** The run's effective name-protection policy. */
    val nameProtection: Boolean = false,
) {
    /** True only for a brain scope with a non-empty source manifest. */
    val hasKnowledgeScope: Boolean
        get() = scope is AgentKnowledgeScope.Brain && manifest.size > 0
}
