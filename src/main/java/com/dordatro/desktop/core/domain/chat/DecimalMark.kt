package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/**
 * The decimal separator the user expects to see in numeric table cells.
 */
@Serializable
enum class DecimalMark { DOT, COMMA }
