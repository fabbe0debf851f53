package com.dordatro.desktop.core.ai.agent

/** Why a model is ineligible to run the agent. */
enum class IneligibilityReason {
    /**
     * The first two reasons concern the model or protocol, and the rest concern attestation
     * records.
     */
    NO_NATIVE_TOOL_USE,
    RELAY_PROTOCOL_UNSUPPORTED,
    /** Never attested for this endpoint + normalized model ID. */
    NOT_ATTESTED,
    /** An attestation exists but its TTL elapsed. */
    ATTESTATION_EXPIRED,
    /** An attestation exists but no longer matches the current probe suite or policy. */
    ATTESTATION_STALE,
}
