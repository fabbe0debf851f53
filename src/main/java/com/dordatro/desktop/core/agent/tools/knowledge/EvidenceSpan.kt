package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId

/** A character range [charStart, charEnd) within one unit of a document version, with its exact text. */
data class EvidenceSpan private constructor(
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val exactText: String,
)
