/*
 * Serializable settings entry pairing a category with a regex and a validator, which defaults to
 * NONE.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class PiiPatternConfig(
    val category: String,
    val regex: String,
    val validator: String = "NONE",
)
