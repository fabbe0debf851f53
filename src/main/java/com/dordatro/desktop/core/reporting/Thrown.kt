package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable

/** One `Throwable` in a `ThrownChain`. */
@Serializable
public data class Thrown(
    val type: String,
    val message: String? = null,
    val frames: List<Frame> = emptyList(),
)
