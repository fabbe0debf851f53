package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/** A stored surface together with its category and detector. */
data class StoredSurface(
    val surface: String,
    val category: PiiCategory,
    val detector: PiiDetectorKind,
) {
    /** True when this surface should contribute its name parts rather than the whole string. */
    internal fun splitsAsName(): Boolean = NameParts.splits(category, detector)
}
