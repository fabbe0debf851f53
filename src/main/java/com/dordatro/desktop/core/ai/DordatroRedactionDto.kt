/*
 * Serializable record naming the redactor and its version, the categories applied and the
 * replacement count.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class DordatroRedactionDto(
    val contractVersion: Int,
    val redactorId: String,
    val redactorVersion: String,
    val categoriesApplied: List<String>,
    val replacementCount: Int,
)
