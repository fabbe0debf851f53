package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * A location pattern: its kind and the regex that matches it.
 */
@Serializable
data class LocationPatternConfig(
    val kind: String,
    val regex: String,
)
