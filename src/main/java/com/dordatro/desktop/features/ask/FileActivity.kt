package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.DocumentId

/** One file's progress in the reading list. */
data class FileActivity(
    val documentId: DocumentId,
    val name: String,
    val progress: FileProgress,
)
