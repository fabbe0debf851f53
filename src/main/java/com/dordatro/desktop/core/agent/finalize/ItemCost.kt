/*
 * Pairs a detail byte count with excerpt byte counts keyed by string.
 */
package com.dordatro.desktop.core.agent.finalize

data class ItemCost(
    val detailBytes: Int,
    val excerptBytes: Map<String, Int>,
)
