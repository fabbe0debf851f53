package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

/** Wire DTO — one callable tool offered to the model. */
@Serializable
data class WireToolDto(
    val type: String,
    val function: WireFunctionDto,
) {
    /**
     * The one tool kind defined here, as the value of [type].
     */
    companion object {
        const val FUNCTION = "function"
    }
}
