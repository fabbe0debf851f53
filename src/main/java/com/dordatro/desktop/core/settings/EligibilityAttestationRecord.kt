package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Eligibility attestation for the exact endpoint, model, adapter, protocol and
 * tool-calling defaults, valid between its issue and expiry times.
 */
@Serializable
data class EligibilityAttestationRecord(
    val endpointIdentity: String,
    val modelId: String,
    val adapterVersion: Int,
    val protocolVersion: Int,
    val policyHash: String? = null,
    val parallelToolCalls: Boolean = false,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
)
