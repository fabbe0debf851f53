/*
 * Serializable enum of the two chart kinds a ChartSpec can carry.
 */
package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChartType {
    BAR,
    LINE,
}
