package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.SourceLocator

/** A character range [charStart, charEnd) within one unit of a document version, with its exact text. */
data class EvidenceSpan(
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val exactText: String,
    /** Where the span sits in its source, when known. */
    val locator: SourceLocator? = null,
)
