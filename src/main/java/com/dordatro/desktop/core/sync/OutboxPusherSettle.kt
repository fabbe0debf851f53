package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.OutboxStatus
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.network.sync.TransportPushResult
import kotlin.jvm.internal.Ref

/**
 * Settles every mutation of [prepared] inside one transaction.
 *
 * Each local seq gets the status chosen by `settledStatus`; the index of the last
 * [OutboxStatus.TERMINAL_FAILURE] is stored in [terminalIndex]. Under an EPOCH_STALE rejection the
 * envelope of every undelivered seq is cleared; under IDEMPOTENCY_CONFLICT the refused mutations are
 * renumbered and the count is stored in [renumbered].
 */
internal suspend fun OutboxPusher.settleBatch(
    prepared: OutboxPusher.PreparedBatch,
    rejection: TransportPushResult.Rejected?,
    renumbered: Ref.IntRef,
    delivered: Set<Long>,
    terminalIndex: Ref.ObjectRef<Int>,
) {
    database.transaction {
        prepared.localSeqs.forEachIndexed { i, seq ->
            val target = settledStatus(seq, delivered, rejection)
            // Overwritten on each match, so the last terminal failure's index wins; untouched if
            // none.
            if (target == OutboxStatus.TERMINAL_FAILURE) terminalIndex.element = i
            queries.settleInFlightOutbox(target.name, seq)
            // Only undelivered seqs lose their envelope; delivered ones keep it.
            if (rejection?.code == SyncErrorCode.EPOCH_STALE && seq !in delivered) {
                queries.clearOutboxEnvelope(seq)
            }
        }
        // Runs after all seqs settle, inside the transaction, so a throw here rolls them back too.
        if (rejection?.code == SyncErrorCode.IDEMPOTENCY_CONFLICT) {
            renumbered.element = renumberRefused(rejection, prepared)
        }
    }
}
