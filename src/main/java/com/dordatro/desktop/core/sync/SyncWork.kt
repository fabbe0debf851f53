package com.dordatro.desktop.core.sync

/**
 * The units of work a sync pass is made of.
 */
interface SyncWork {
    /** Recover work that an interrupted run left behind. */
    suspend fun recoverInterrupted()

    /** Drain the pull cursor to caught-up and apply what arrives. */
    suspend fun pullOnce(): SyncPuller.Outcome

    /**
     * Trigger server-side Brain catch-up; returns how many were triggered.
     * Does nothing by default.
     */
    suspend fun catchUpOnce(): Int = 0

    /** Drain the outbox to empty. */
    suspend fun pushOnce(): OutboxPusher.Outcome

    /** Reprocess the inbound holding pen; returns how many were reprocessed. */
    suspend fun reprocessPending(): Int

    /** Drain the pending blob upload queue to empty. */
    suspend fun uploadBlobsOnce(): BlobUploader.Outcome

    /** Apply parked remote document rows into local document projections. */
    suspend fun materializeOnce(): RemoteDocumentMaterializer.Outcome

    /** Ask the server for newly-recorded invalidating access-control events. */
    suspend fun pollSecurityEvents() {}
}
