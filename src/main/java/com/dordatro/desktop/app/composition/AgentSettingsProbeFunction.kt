/*
 * Adapts the own-key capability probe into a suspend function value, so callers invoke it directly
 * to get the probe outcome.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.agent.OwnKeyCapabilityProbe
import com.dordatro.desktop.core.ai.agent.ProbeOutcome

/**
 * Runs [OwnKeyCapabilityProbe.probe] and returns its [ProbeOutcome].
 */
class AgentSettingsProbeFunction(
    private val capability: OwnKeyCapabilityProbe,
) : suspend () -> ProbeOutcome

{ 
    override suspend fun invoke(): ProbeOutcome

    {
    return capability.probe()
}

}
