/*
 * Enumerates four serializable block kinds: table, comparison, metric groups and chart.
 */
package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

@Serializable
enum class BlockKind {
    TABLE,
    COMPARISON,
    METRIC_GROUPS,
    CHART,
}
