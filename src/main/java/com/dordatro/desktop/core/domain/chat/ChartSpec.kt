/*
 * Serializable chart description combining a ChartType with integer fields and an integer list.
 */
package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChartSpec(
    val type: ChartType,
    val x: Int,
    val series: List<Int>,
)
