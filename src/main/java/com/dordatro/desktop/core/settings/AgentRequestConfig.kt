/*
 * Serializable request setting; priorContextBytes defaults to 2048 (2 * 1024) when absent.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AgentRequestConfig(
    val priorContextBytes: Int = 2 * 1024,
)
