package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/**
 * A column of a tabular presentation.
 *
 * @param index Column position.
 * @param type This column's value type.
 * @param decimal Decimal separator convention; null when unspecified.
 * @param currency Currency code; null when unspecified.
 * @param scale Numeric scale modifier; null when unspecified.
 * @param period Period granularity; null when unspecified.
 */
@Serializable
data class PresentationColumn(
    val index: Int,
    val type: ColumnType,
    val decimal: DecimalMark? = null,
    val currency: String? = null,
    val scale: NumberScale? = null,
    val period: PeriodKind? = null,
)
