package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable

/**
 * Internal to the module, so only the help corpus loader decodes a help index.
 */
@Serializable
internal data class HelpIndexFile(
    val corpusVersion: Int,
    val locale: String,
    val topics: List<String>,
)
