package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.nio.file.Path

/**
 * Suspends until buildAndShow returns, so the flag is set from the real outcome of showing the
 * document.
 */
internal suspend fun AskViewModel.showSavedDocumentBody(
    buildAndShow: suspend (AnswerExporter, Path) -> Boolean,
    exporter: AnswerExporter,
    path: Path,
    workspaceId: WorkspaceId,
) {
    // The failure to show is flagged only when the document could not be shown.
    val opened = buildAndShow(exporter, path)
    updateSaveDocument(workspaceId) { it.copy(showFailed = !opened) }
}
