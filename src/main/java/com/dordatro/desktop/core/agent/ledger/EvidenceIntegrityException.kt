package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.AgentRunException

/**
 * The evidence materialization for [label] differs from what the run
 * already accounted for.
 */
class EvidenceIntegrityException(val label: String) :
    AgentRunException(AgentErrorCode.AGENT_SOURCE_MATERIALIZATION_CHANGED, "evidence integrity mismatch for $label")
