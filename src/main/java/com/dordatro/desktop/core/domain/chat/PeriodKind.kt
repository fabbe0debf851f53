package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/** The granularity of a period. */
@Serializable
enum class PeriodKind { YEAR, QUARTER, MONTH, DAY, OTHER }
