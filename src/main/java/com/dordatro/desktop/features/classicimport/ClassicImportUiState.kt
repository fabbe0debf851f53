/*
 * State for the classic import screen's text, parse result, preview and run flags.
 */
package com.dordatro.desktop.features.classicimport

import com.dordatro.desktop.core.ingestion.classic.ClassicParseOutcome

data class ClassicImportUiState(
    val text: String = "",
    val outcome: ClassicParseOutcome? = null,
    val preview: ClassicImportPreview? = null,
    val running: Boolean = false,
    val failed: Boolean = false,
) {
    /**
     * False while running, or when the preview is null or its summed found count is zero.
     */
    val canImport: Boolean get() = !running && (preview?.found ?: 0) > 0
}
