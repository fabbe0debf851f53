package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId

/** The exact-text read model. */
public data class ExactText(
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val text: String,
)
