/*
 * Events of a streamed AI reply: start, text deltas, completion with optional usage, or failure.
 */
package com.dordatro.desktop.core.ai

sealed interface AIEvent {
    data object Started : AIEvent
    data class TextDelta(val text: String) : AIEvent
    data class Completed(val usage: AIUsage? = null) : AIEvent
    data class Failed(val error: AIError) : AIEvent
}
