package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code in this file can decode a help index.
 */
@Serializable
private data class HelpIndexFile(
    val corpusVersion: Int,
    val locale: String,
    val topics: List<String>,
)
