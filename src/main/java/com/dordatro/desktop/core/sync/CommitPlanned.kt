package com.dordatro.desktop.core.sync

/**
 * Commits a decision inside one workspace transaction.
 *
 * A [InboundSyncApplier.Planned.Skip] commits nothing of its own, a
 * [InboundSyncApplier.Planned.Pending] lands as a pending envelope, and a
 * [InboundSyncApplier.Planned.Apply] is applied; a failed apply rolls the whole transaction back.
 * Within the same transaction the pending row is then deleted (when draining pending envelopes) or
 * the cursor advanced.
 */
internal suspend fun InboundSyncApplier.commitPlanned(
    planned: InboundSyncApplier.Planned,
    fromPending: Boolean,
): Unit? {
    val committed = database.transactionWithResult {
        val ok = when (planned) {
            is InboundSyncApplier.Planned.Skip -> true
            is InboundSyncApplier.Planned.Pending -> {
                queries.insertPendingEnvelope(
                    planned.serverSeq,
                    planned.wireJson,
                    planned.reason,
                    clock.instant(),
                )
                true
            }
            is InboundSyncApplier.Planned.Apply -> applyInTransaction(planned)
        }
        // rollback(false) undoes the pending insert or partial apply. Neither the pending row nor
        // the cursor then moves, and the function returns null.
        if (!ok) rollback(false)

        // A Skip still gets here, so it consumes its pending row or cursor position in the same
        // transaction as the decision.
        if (fromPending) {
            queries.deletePendingEnvelope(planned.serverSeq)
        } else {
            advanceCursor(planned.serverSeq)
        }
        true
    }
    return if (committed) Unit else null
}
