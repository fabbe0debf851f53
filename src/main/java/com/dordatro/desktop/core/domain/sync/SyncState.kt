package com.dordatro.desktop.core.domain.sync

import java.time.Instant

/**
 * Whole-app sync status: the current [SyncMode] and activity, plus counts of pending and parked changes.
 */
data class SyncState(
    val mode: SyncMode,
    val activity: SyncActivity,
    /** Count of local mutations awaiting flush. */
    val pendingOutbox: Long = 0,
    val lastError: SyncErrorCode? = null,
    val lastSettledAt: Instant? = null,
    /** Chat ops (messages/conversations) parked awaiting their conversation — count-only, 0 when none. */
    val parkedChatChanges: Long = 0,
    /** Documents parked awaiting a synced ContentObject/manifest row — count-only, 0 when none. */
    val parkedDocuments: Long = 0,
    /** Documents too large to download — count-only, 0 when none. */
    val tooLargeDocuments: Long = 0,
) {
    /** Changes held for repair (chat + documents). */
    val parked: Long get() = parkedChatChanges + parkedDocuments
}
