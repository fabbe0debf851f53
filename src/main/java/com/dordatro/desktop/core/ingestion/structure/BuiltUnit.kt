package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/** An [AddressableUnit] together with its heading path and optional source anchor details. */
class BuiltUnit(
    val unit: AddressableUnit,
    val headingPath: List<String>,
    val anchor: SourceAnchor?,
    val pageLabel: String? = null,
    val rows: IntRange? = null,
)
