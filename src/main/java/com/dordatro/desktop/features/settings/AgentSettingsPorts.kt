/*
 * Bundles the attestation store, a suspending probe returning ProbeOutcome, and a clock for agent
 * settings.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.ai.agent.ProbeOutcome
import java.time.Clock

class AgentSettingsPorts(
    val attestations: EligibilityAttestationStore,
    val probe: suspend () -> ProbeOutcome,
    val clock: Clock,
)
