/*
 * Implements AnswerExporter by passing saves to SaveAnswerAsDocument and opening or revealing a
 * saved file to FileRevealer. Save runs in the caller's context, while open and reveal first
 * switch to ioDispatcher, which is Dispatchers.IO unless another is injected.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.export.SaveAnswerAsDocument
import com.dordatro.desktop.core.export.SaveDocumentRequest
import com.dordatro.desktop.core.export.SaveDocumentResult
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.RevealOutcome
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [AnswerExporter] backed by [SaveAnswerAsDocument] and [FileRevealer]. */
class DesktopAnswerExporter(
    private val saveAnswer: SaveAnswerAsDocument,
    private val revealer: FileRevealer,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AnswerExporter {
    /**
     * No dispatcher switch here, so the thread used depends on SaveAnswerAsDocument.
     */
    override suspend fun save(request: SaveDocumentRequest): SaveDocumentResult = saveAnswer.save(request)

    override suspend fun open(file: Path): Boolean = withContext(ioDispatcher) {
        // Only RevealOutcome.REVEALED counts as success; any other outcome returns false.
        revealer.open(file.toString()) == RevealOutcome.REVEALED
    }

    override suspend fun reveal(file: Path): Boolean = withContext(ioDispatcher) {
        revealer.reveal(file.toString()) == RevealOutcome.REVEALED
    }
}
