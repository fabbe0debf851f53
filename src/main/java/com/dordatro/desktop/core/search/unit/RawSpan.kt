package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId

/** The raw-span candidate kind. */
data class RawSpan(
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val exactText: String,
)
