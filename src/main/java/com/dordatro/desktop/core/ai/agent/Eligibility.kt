package com.dordatro.desktop.core.ai.agent

/** Outcome of checking whether a model binding may be used. */
sealed interface Eligibility {
    /**
     * Carries the checked binding so callers can proceed with it directly.
     */
    data class Eligible(val binding: ModelBinding) : Eligibility
    data class Ineligible(val reason: IneligibilityReason) : Eligibility
}
