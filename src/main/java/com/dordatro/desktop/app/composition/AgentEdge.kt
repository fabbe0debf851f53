package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.AgentPreflightService
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.domain.workspace.WorkspaceType

/**
 * The agent model edge: the provider, its preflight service and the workspace
 * type. [plannerProvider] is an optional separate planner model; null means
 * single-model.
 */
class AgentEdge(
    val provider: AgentModelProvider,
    val preflight: AgentPreflightService,
    val workspaceType: WorkspaceType,
    val selectiveReview: Boolean = true,
    val plannerProvider: AgentModelProvider? = null,
)
