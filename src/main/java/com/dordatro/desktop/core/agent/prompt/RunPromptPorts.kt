package com.dordatro.desktop.core.agent.prompt

import com.dordatro.desktop.core.agent.AgentDiagnosticsFactory

/** The collaborators the mid-run prompt surface is wired through, carried as one set. */
class RunPromptPorts(
    val broker: RunPromptBroker,
    val remembered: RememberedPromptChoices,
    val diagnostics: AgentDiagnosticsFactory,
)
