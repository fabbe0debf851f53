/*
 * Serializable pair of a mode name and regex text, which RequestModeConfig.validate checks.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class RequestModeRuleConfig(
    val mode: String,
    val regex: String,
)
