package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * Implements ScreenBreakGlassEndpoint; the envelope type is private, so nothing outside this class
 * sees it.
 */
class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /** Serializable envelope that wraps a task; the `task` field is required but may be null. */
    @Serializable
    private data class TaskEnvelopeDto(val task: TaskDto?)
}
