/*
 * Bundles the inputs for planning one turn: the message and prior turns, thread and choice-click
 * flags, run handles, the selected PlannerModel with its provider and optional egress, digest
 * choices, scope facts and literals.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.AgentEgress
import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.domain.chat.PriorTurn

class PlannerTurn(
    val message: String,
    val priorTurns: List<PriorTurn>,
    val inThread: Boolean,
    val choiceClick: Boolean,
    val handles: RunHandles,
    val model: PlannerModel,
    val provider: AgentModelProvider,
    val egress: AgentEgress?,
    val choices: List<DigestChoice>,
    val scope: PlannerScopeFacts,
    val literals: List<String>,
)
