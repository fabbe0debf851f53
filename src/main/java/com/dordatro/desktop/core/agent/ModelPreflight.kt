package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.agent.ModelBinding

/**
 * The outcome of checking the configured model before a run:
 *
 *  - [Eligible] — the model can run; carries its binding and an optional planner binding.
 *  - [Ineligible] — the model cannot run, with the reason.
 *  - [NotConfigured] — no model is configured.
 *  - [Failed] — the check itself failed with an error.
 */
sealed interface ModelPreflight {
    /**
     * Only this outcome carries a binding; planner stays null unless a second binding is supplied.
     */
    data class Eligible(
        val binding: ModelBinding,
        val planner: ModelBinding? = null,
        val catalogReused: Boolean = false,
    ) : ModelPreflight

    data class Ineligible(val reason: IneligibilityReason) : ModelPreflight

    /**
     * A singleton, since an unconfigured model has no reason or error to carry.
     */
    data object NotConfigured : ModelPreflight

    data class Failed(val error: AIError) : ModelPreflight
}
