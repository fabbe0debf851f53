/*
 * Forwards the high-water mark unchanged to advanceCursor for suspending callers.
 */
package com.dordatro.desktop.core.sync

/**
 * Suspending entry into [InboundSyncApplier.advanceCursor].
 */
internal suspend fun InboundSyncApplier.advanceCursorSuspending(highWaterMark: Long) {
    advanceCursor(highWaterMark)
}
