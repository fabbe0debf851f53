/*
 * Value record of a pending break-glass operation; the internal constructor limits creation to
 * this module.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class ScreenBreakGlassPending internal constructor(
    val operationId: String,
    val brainId: BrainId,
    val state: String,
    val brainAuthorizationVersion: Long,
    val notificationTaskId: String,
    val replayed: Boolean,
)
