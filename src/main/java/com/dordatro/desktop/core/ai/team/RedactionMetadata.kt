/*
 * Describes one redaction pass: contract version, redactor identity and version, categories
 * applied and number of replacements.
 */
package com.dordatro.desktop.core.ai.team

data class RedactionMetadata(
    val contractVersion: Int,
    val redactorId: String,
    val redactorVersion: String,
    val categoriesApplied: List<String>,
    val replacementCount: Int,
) {
    companion object {
        const val CONTRACT_VERSION = 1
    }
}
