/*
 * Result of a break-glass request: ids, state text, operation version, expected brain
 * authorization version and a replay flag.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class ScreenBreakGlassRequestResult internal constructor(
    val operationId: String,
    val requestId: String,
    val brainId: BrainId,
    val state: String,
    val operationVersion: Long,
    val expectedBrainAuthorizationVersion: Long,
    val notificationTaskId: String,
    val replayed: Boolean,
)
