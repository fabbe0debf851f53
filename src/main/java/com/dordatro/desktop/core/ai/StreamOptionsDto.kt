/*
 * Serializes stream options, writing includeUsage under the JSON key include_usage.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamOptionsDto(
    @SerialName("include_usage") val includeUsage: Boolean,
)
