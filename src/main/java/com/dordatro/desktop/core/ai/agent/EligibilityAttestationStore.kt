package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.EligibilityAttestationRecord
import com.dordatro.desktop.core.settings.SettingsStore
import java.time.Clock
import java.time.Duration

/**
 * Persists eligibility attestations in the app settings, each valid for [ttlDays] days.
 *
 * Records are scoped to the normalized endpoint identity *and* model ID; recording a
 * binding replaces any earlier record for the same endpoint/model.
 */
class EligibilityAttestationStore(
    private val settingsStore: SettingsStore,
    private val clock: Clock,
    private val ttlDays: Int,
) {
    /** The recorded attestation for a binding, or `null` if none exists. */
    suspend fun find(baseUrl: String, modelId: String): EligibilityAttestationRecord? {
        // Normalized the same way as in record(), so differently written forms of one endpoint
        // find the same stored record.
        val endpoint = ModelBinding.normalizeEndpoint(baseUrl)
        return settingsStore.get().agentAttestations
            .firstOrNull { it.endpointIdentity == endpoint && it.modelId == modelId }
    }

    /**
     * Record a successful suite result. [parallelToolCalls] is the witnessed
     * `parallel_tool_calls` status and [policyHash] binds the run's policy.
     */
    suspend fun record(
        baseUrl: String,
        modelId: String,
        parallelToolCalls: Boolean,
        policyHash: String?,
    ): EligibilityAttestationRecord {
        // One instant serves as the base for both timestamps, so expiry is exactly ttlDays after
        // the recorded time. For example, ttlDays = 30 puts expiry 2,592,000,000 ms later.
        val now = clock.instant()
        val record = EligibilityAttestationRecord(
            ModelBinding.normalizeEndpoint(baseUrl),
            modelId,
            1,
            1,
            policyHash,
            parallelToolCalls,
            now.toEpochMilli(),
            now.plus(Duration.ofDays(ttlDays.toLong())).toEpochMilli(),
        )
        // Removing and appending happen in one update on the same settings snapshot. This keeps at
        // most one record per endpoint/model, so find's firstOrNull is unambiguous.
        settingsStore.update { settings ->
            val kept = settings.agentAttestations.without(record.endpointIdentity, modelId)
            settings.copy(agentAttestations = kept + record)
        }
        return record
    }

    /** Remove a binding's attestation. */
    suspend fun clear(baseUrl: String, modelId: String) {
        // Uses the same normalization as record(), or a record stored under another URL spelling
        // would survive the clear.
        val endpoint = ModelBinding.normalizeEndpoint(baseUrl)
        settingsStore.update { settings ->
            settings.copy(agentAttestations = settings.agentAttestations.without(endpoint, modelId))
        }
    }

    /** Returns this list minus any record for [endpoint]/[modelId]. */
    private fun List<EligibilityAttestationRecord>.without(
        endpoint: String,
        modelId: String,
    ): List<EligibilityAttestationRecord> = filterNot {
        // Both fields must match, so the same model on a different endpoint keeps its record.
        it.endpointIdentity == endpoint && it.modelId == modelId
    }
}
