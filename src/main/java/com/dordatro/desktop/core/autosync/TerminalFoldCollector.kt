/*
 * Tracks the latest terminal import outcome in a progress flow, writing it into a shared reference
 * that the caller reads once collection finishes.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.autosync.RunAutoSyncPass.Outcome
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.ingestion.ImportStage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Folds each import stage into [accumulator]'s terminal outcome as the stages arrive. */
internal class TerminalFoldCollector(private val accumulator: Ref.ObjectRef<Outcome?>) : FlowCollector<ImportProgress> {
    override suspend fun emit(value: ImportProgress) {
        accumulator.element =
            when (val stage = value.stage) {
                // Ready without a document id keeps the prior outcome; Linked and Failed always
                // replace it, so the last terminal stage wins.
                ImportStage.Ready -> value.documentId?.let { Outcome.Ready(it) } ?: accumulator.element
                is ImportStage.Linked -> Outcome.Linked(stage.existingDocumentId)
                is ImportStage.Failed -> Outcome.Failed(value.documentId, stage.error.code)
                else -> accumulator.element
            }
    }
}
