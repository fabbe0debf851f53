package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.update.AppVersion

/** Inputs for [RuntimeFactsProvider]; an unknown input surfaces as "unknown"/"cannot confirm". */
data class RuntimeFactInputs(
    val appVersion: AppVersion?,
    val platform: String,
    val packaged: Boolean,
    val catalogParity: ParityReport?, // null = no parity report; an inconsistent report turns format facts into "cannot confirm"
    val aiConfiguration: WorkspaceAiConfiguration?, // null = unknown
    val workspaceType: WorkspaceType?,
    val teamRole: TeamRole?,
    val availableTools: List<String>,
    val unavailableTools: Map<String, String>,
    val limitations: List<String> = emptyList(),
)
