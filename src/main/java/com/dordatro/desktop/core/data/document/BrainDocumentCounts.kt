package com.dordatro.desktop.core.data.document

/** Per-brain document counts: total and unreadable. */
data class BrainDocumentCounts(
    val total: Int,
    val unreadable: Int,
)
