/*
 * Value record of a ready break-glass operation with its operation version, built only inside this
 * module.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class ScreenBreakGlassReady internal constructor(
    val operationId: String,
    val brainId: BrainId,
    val state: String,
    val operationVersion: Long,
    val replayed: Boolean,
)
