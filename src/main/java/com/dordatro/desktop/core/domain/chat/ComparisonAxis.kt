package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/** The pivot of a comparison: the compared values run along [ROWS] or [COLUMNS]. */
@Serializable
enum class ComparisonAxis { ROWS, COLUMNS }
