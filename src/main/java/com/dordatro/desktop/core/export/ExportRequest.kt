package com.dordatro.desktop.core.export

/**
 * A message that asks to turn the previous answer into a document.
 *
 * @property rule A stable, non-localized name for the phrasing that matched.
 * @property rulesVersion Which revision of the classifier recognised the
 * message.
 * @property asksForPdf Whether the message mentions PDF.
 */
data class ExportRequest(
    val rule: String,
    val rulesVersion: Int,
    val asksForPdf: Boolean,
)
