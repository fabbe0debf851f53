/*
 * Exports an answer as a document using the save panel's settings, records a usage event for the
 * attempt, then writes the outcome back into the save panel state. The request carries the trimmed
 * title, the answer text and citations, and the panel's include-sources choice. The one export
 * result decides both the tracked result and the panel update.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.export.AnswerDocumentAssembler
import com.dordatro.desktop.core.export.SaveDocumentRequest
import com.dordatro.desktop.core.export.SaveDocumentResult
import com.dordatro.desktop.core.reporting.UsageEvent

/** Builds the save request from the panel + answer, exports it, reports the export, and folds the result. */
internal class SaveDocumentAction(
    private val panel: AskDialogState.SaveDocument,
    private val answer: AskMessageItem,
    private val export: AnswerExporter,
    private val viewModel: AskViewModel,
    private val workspaceId: WorkspaceId,
) {
    suspend fun run() {
        val request = SaveDocumentRequest(
            title = panel.title.trim(),
            answer = answer.content,
            citations = answer.citations,
            includeSources = panel.includeSources,
        )
        // Export runs before tracking, so the event reports the real result, including
        // cancellation.
        val result = export.save(request)
        viewModel.journey.track(
            UsageEvent.AnswerExport(
                format = request.format.extension,
                sources = request.includeSources,
                hasTable = AnswerDocumentAssembler.hasTable(answer.content),
                length = UsageEvent.ExportLength.of(answer.content.length),
                result = when (result) {
                    is SaveDocumentResult.Saved -> UsageEvent.ExportResult.SAVED
                    SaveDocumentResult.Cancelled -> UsageEvent.ExportResult.CANCELLED
                    is SaveDocumentResult.Failed -> UsageEvent.ExportResult.FAILED
                },
                from = panel.from,
            ),
        )
        // The update is dropped when the panel now shows another message or is no longer saving,
        // so a stale result cannot overwrite newer panel state.
        viewModel.updateSaveDocument(workspaceId) { current ->
            if (current.messageId != panel.messageId || !current.saving) return@updateSaveDocument current
            when (result) {
                is SaveDocumentResult.Saved -> current.copy(saving = false, savedFile = result.file)
                is SaveDocumentResult.Failed -> current.copy(saving = false, failure = result.reason)
                // Cancelling only clears the saving flag, recording no file and no failure.
                SaveDocumentResult.Cancelled -> current.copy(saving = false)
            }
        }
    }
}
