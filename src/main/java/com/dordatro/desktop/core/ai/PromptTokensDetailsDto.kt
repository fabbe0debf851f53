/*
 * Carries one optional token count decoded from a JSON object.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON has no cached_tokens key, cachedTokens decodes as null.
 */
@Serializable
internal data class PromptTokensDetailsDto(
    @SerialName("cached_tokens") val cachedTokens: Long? = null,
)
