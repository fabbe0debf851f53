package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncException

class DefaultSyncWork(
    private val pusher: OutboxPusher,
    private val puller: SyncPuller,
    private val applier: InboundSyncApplier,
    // Optional wiring — a coordinator built without it simply never uploads blob bytes.
    private val uploader: BlobUploader? = null,
    // Optional wiring too — without it, materialization is skipped.
    private val materializer: RemoteDocumentMaterializer? = null,
    // The history poller and its notifier are optional — a coordinator built
    // without either of them simply never polls security events.
    private val securityHistory: SecurityHistoryService? = null,
    private val securityNotifier: SecurityEventNotifier? = null,
    // Refreshed (when present) before pending envelopes are reprocessed.
    private val wrapRefresher: KeyRefreshPort? = null,
    // Gates the outbound half only: pushes and blob uploads. Permits everything by
    // default. Gates nothing inbound.
    private val writePolicy: SyncWritePolicy = SyncWritePolicy { true },
    // Optional team-brain catch-up worker — a coordinator built without it returns 0
    // from [catchUpOnce].
    private val catchUp: TeamBrainCatchUp? = null,
) : SyncWork {
    override suspend fun catchUpOnce(): Int =
        catchUp?.catchUpOnce() ?: 0

    override suspend fun recoverInterrupted() = pusher.recoverInterrupted()

    override suspend fun pullOnce(): SyncPuller.Outcome = puller.pullOnce()

    // A refused push reports Idle rather than a failure, and the outbox is left untouched.
    override suspend fun pushOnce(): OutboxPusher.Outcome =
        if (writePolicy.permitsPush()) pusher.pushOnce() else OutboxPusher.Outcome.Idle

    // Refresh, then replay. A refresh failure must not stop the replay.
    override suspend fun reprocessPending(): Int {
        // Only SyncException is swallowed; any other exception escapes and skips the replay.
        try {
            wrapRefresher?.refreshIfNeeded()
        } catch (_: SyncException) {
            // Deliberately swallowed — see above.
        }
        return applier.reprocessPending()
    }

    // A refused policy and a missing uploader both report Idle, so callers cannot tell them apart;
    // the policy is checked first.
    override suspend fun uploadBlobsOnce(): BlobUploader.Outcome =
        if (writePolicy.permitsPush()) uploader?.uploadOnce() ?: BlobUploader.Outcome.Idle
        else BlobUploader.Outcome.Idle

    // Unlike blob uploads, materialization is not gated by writePolicy.
    override suspend fun materializeOnce(): RemoteDocumentMaterializer.Outcome =
        materializer?.materializeOnce() ?: RemoteDocumentMaterializer.Outcome.Idle

    // Swallows [SyncException] so a poll failure never escapes into the loop. Two
    // independently-guarded steps: a failed fetch skips the cycle, and a failed
    // notification does not escape either.
    override suspend fun pollSecurityEvents() {
        // Both pieces are required; if either is absent, history is not even refreshed.
        val history = securityHistory ?: return
        val notifier = securityNotifier ?: return
        val result = try {
            history.refresh()
        } catch (_: SyncException) {
            return
        }
        try {
            notifier.notifyNew(result.newEvents, result.initialBackfill)
        } catch (_: SyncException) {
            // Deliberately swallowed.
        }
    }
}
