package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.AgentDiagnostics
import com.dordatro.desktop.core.agent.AgentEgress
import com.dordatro.desktop.core.agent.RunBudget
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.ai.agent.ModelBinding
import java.util.UUID

/** The verifier's model boundary. Tokens are estimated by [estimator], which
 *  defaults to the conservative estimator; [idempotencyKeys] yields a fresh
 *  random key on each call by default. */
class VerifierDependencies(
    val provider: AgentModelProvider,
    val budget: RunBudget,
    val binding: ModelBinding,
    val tool: ToolDescriptor,
    val egress: AgentEgress? = null,
    val estimator: (AgentModelRequest) -> Long = ConservativeTokenEstimator::estimate,
    val idempotencyKeys: () -> String = { UUID.randomUUID().toString() },
    val diagnostics: AgentDiagnostics? = null,
)
