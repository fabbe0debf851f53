package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/** The multiplier a figure was quoted in. */
@Serializable
enum class NumberScale { ONE, THOUSAND, MILLION, BILLION }
