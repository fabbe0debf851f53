package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

/**
 * Prompt-cache marker on a single content block.
 */
@Serializable
data class WireCacheControlDto(val type: String) {
    companion object {
        /**
         * Value the text factory writes when a cache breakpoint is requested.
         */
        const val EPHEMERAL = "ephemeral"
    }
}
