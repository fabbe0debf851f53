package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.settings.EligibilityAttestationRecord

/**
 * What an eligibility probe learned.
 */
sealed interface ProbeOutcome {

    /**
     * The probe reached an Eligible verdict; [attestation] is the record to keep.
     */
    data class Eligible(val attestation: EligibilityAttestationRecord) : ProbeOutcome

    /** The probe reached an Ineligible verdict; [error] describes why. */
    data class Ineligible(val error: AIError) : ProbeOutcome

    /** The probe could not reach a trustworthy verdict; [error] describes why. */
    data class Inconclusive(val error: AIError) : ProbeOutcome

    /**
     * Nothing could be probed right now.
     */
    data object NotConfigured : ProbeOutcome
}
