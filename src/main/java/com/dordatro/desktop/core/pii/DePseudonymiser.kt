package com.dordatro.desktop.core.pii

/**
 * Restores placeholder aliases to real values in streamed output. A
 * placeholder can straddle two streamed deltas, so [feed] holds back a
 * bounded tail starting at an unclosed `[` and restores only the text before
 * it. The buffer is flushed at [finish].
 *
 * Restoration reads only the [EgressSession].
 */
class DePseudonymiser(
    private val session: EgressSession,
) {
    private val pending = StringBuilder()

    /** Feed one provider delta; returns the restored text safe to emit now. */
    fun feed(delta: String): String {
        pending.append(delta)
        val text = pending.toString()
        // Only the last '[' can still be open. Earlier ones are already closed or lie too far
        // back.
        val open = text.lastIndexOf('[')
        val unfinishedPlaceholder =
            open >= 0 &&
                text.indexOf(']', startIndex = open) < 0 &&
                text.length - open <= MAX_PLACEHOLDER_LENGTH
        val safeEnd = if (unfinishedPlaceholder) open else text.length
        val ready = text.substring(0, safeEnd)
        pending.setLength(0)
        pending.append(text.substring(safeEnd))
        return restore(ready)
    }

    /** The stream ended: restore and flush whatever is buffered. */
    fun finish(): String {
        val rest = pending.toString()
        pending.setLength(0)
        // An unclosed tail still present at the end passes through unchanged.
        return restore(rest)
    }

    /** Replaces every placeholder the session knows; unknown placeholders pass through. */
    fun restore(text: String): String =
        PiiAliases.PLACEHOLDER.replace(text) { match ->
            session.surfaceOf(match.value) ?: match.value
        }

    private companion object {
        // Bounds how long an unclosed '[' tail is held back.
        const val MAX_PLACEHOLDER_LENGTH = 32
    }
}
