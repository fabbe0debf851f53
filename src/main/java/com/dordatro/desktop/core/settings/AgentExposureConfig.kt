package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AgentExposureConfig(
    /** v1 schema size ceiling in bytes. */
    val v1SchemaBytes: Int = 8192,
) {
    /**
     * This lives in the companion, so it is neither serialized nor settable from settings.
     */
    companion object {
        /** Relay schema size ceiling in bytes. */
        const val RELAY_SCHEMA_BYTES: Int = 32768
    }
}
