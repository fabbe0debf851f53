package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.RunProfileConfig

/**
 * The limits a run is held to: the profile [kind] together with the configured
 * [limits] for that kind.
 */
data class RunProfile(val kind: RunProfileKind, val limits: RunProfileConfig) {

    /** Turns the worst path to finalization can spend, as computed by [limits]. */
    val worstPathFinalizationTurns: Int get() = limits.worstPathFinalizationTurns()

    /** Output tokens the worst path to finalization can spend, as computed by [limits]. */
    val worstPathFinalizationOutputTokens: Int get() = limits.worstPathFinalizationOutputTokens()

    companion object {
        /** The profile for [kind], with its limits taken from [config]. */
        fun of(kind: RunProfileKind, config: AgentConfig): RunProfile = when (kind) {
            // The when is exhaustive over RunProfileKind, so adding a kind will not compile until
            // it is mapped to its config section here.
            RunProfileKind.STANDARD -> RunProfile(kind, config.profiles.standard)
            RunProfileKind.DEEP_SOURCE -> RunProfile(kind, config.profiles.deepSource)
        }
    }
}
