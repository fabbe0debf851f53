package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import java.time.Instant

/** [displayName] is the user-facing label. */
data class Source(
    val id: SourceId,
    val brainId: BrainId,
    val documentId: DocumentId,
    val sourceType: SourceType,
    val originalUri: String,
    val displayName: String,
    val addedAt: Instant,
)
