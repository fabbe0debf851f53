package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/** The kinds of value a table column holds: text, number, percent, period. */
@Serializable
enum class ColumnType { TEXT, NUMBER, PERCENT, PERIOD }
