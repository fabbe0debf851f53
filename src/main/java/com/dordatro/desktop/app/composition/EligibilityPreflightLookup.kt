/*
 * Looks up a stored eligibility attestation for one base URL and model pair.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.settings.EligibilityAttestationRecord

internal class EligibilityPreflightLookup(private val attestations: EligibilityAttestationStore) {
    /**
     * A null result from the store's find is returned unchanged.
     */
    suspend operator fun invoke(baseUrl: String, modelId: String): EligibilityAttestationRecord? =
        attestations.find(baseUrl, modelId)
}
