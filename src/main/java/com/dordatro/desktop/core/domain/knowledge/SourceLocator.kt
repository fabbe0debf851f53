package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.LocatorId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * A location/citation anchor for a unit within a document version.
 */
data class SourceLocator(
    val id: LocatorId,
    val documentVersionId: DocumentVersionId,
    val unitId: UnitId,
    val locatorType: LocatorType,
    val rawValue: String,
    val normalizedValue: String,
    val rangeStart: Int?,
    val rangeEnd: Int?,
    val confidence: Double,
    val origin: LocatorOrigin,
)
