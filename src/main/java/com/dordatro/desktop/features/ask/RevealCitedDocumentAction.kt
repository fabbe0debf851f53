package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.platform.RevealOutcome

/** Reveals [documentId] and reports a failed [RevealOutcome] as an [AskUiError]. */
internal class RevealCitedDocumentAction(
    private val reveal: suspend (DocumentId) -> RevealOutcome,
    private val documentId: String,
    private val viewModel: AskViewModel,
    private val workspaceId: WorkspaceId,
) {
    suspend fun run() {
        val shown = reveal(DocumentId(documentId))
        // The `when` is exhaustive over `RevealOutcome`, so adding an outcome forces a mapping
        // here.
        val message: AskUiError? =
            when (shown) {
                RevealOutcome.REVEALED -> null
                RevealOutcome.MISSING -> AskUiError.SourceFileMissing
                RevealOutcome.FAILED -> AskUiError.SourceFileUnopenable
                RevealOutcome.NOT_ON_THIS_COMPUTER -> AskUiError.SourceNotOnThisComputer
            }
        // Only failures write to `operationError`. A successful reveal leaves any existing error in place.
        message?.let { ui -> viewModel.updateLocal(workspaceId) { it.copy(operationError = ui) } }
    }
}
