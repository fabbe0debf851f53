package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.Document

/** Document plus list metadata: file size and origin URI. */
data class DocumentListEntry(
    val document: Document,
    val fileSizeBytes: Long?,
    val originUri: String? = null,
)
