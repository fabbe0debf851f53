package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.SourceLocator

/** One page of a read. */
data class ReadPage(
    val units: List<AddressableUnit>,
    val exactTexts: List<ExactText>,
    val locators: Map<UnitId, List<SourceLocator>>,
    val readableUnits: Int,
    val unreadableUnits: Int,
    val totalUnits: Int,
    /** Units left after this page. */
    val remaining: Int,
    val exhausted: Boolean,
    val nextCursor: ReadCursor?,
    val warnings: List<ExtractionWarning>,
)
