package com.dordatro.desktop.core.sync

/**
 * Sets the given in-flight local seqs back to `READY` in a single transaction.
 */
internal suspend fun OutboxPusher.revertSeqsToReady(localSeqs: List<Long>) {
    database.transaction {
        // One transaction, so a failing update leaves no seq half-reverted.
        localSeqs.forEach { queries.settleInFlightOutbox("READY", it) }
    }
}
