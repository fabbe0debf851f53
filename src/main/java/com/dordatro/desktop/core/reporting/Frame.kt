package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable

/**
 * One resolved stack frame.
 */
@Serializable
data class Frame(
    val module: String,
    val function: String,
    val file: String? = null,
    val line: Int? = null,
    /** Whether the frame belongs to the app's own code. */
    val inApp: Boolean,
)
