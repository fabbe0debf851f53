/*
 * Bundles a titled answer with its citations for export; the format defaults to DOCX when the
 * caller omits it.
 */
package com.dordatro.desktop.core.export

import com.dordatro.desktop.core.domain.chat.MessageCitation

data class SaveDocumentRequest(
    val title: String,
    val answer: String,
    val citations: List<MessageCitation>,
    val includeSources: Boolean,
    val format: ExportFormat = ExportFormat.DOCX,
)
