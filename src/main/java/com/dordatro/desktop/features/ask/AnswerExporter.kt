package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.export.SaveDocumentRequest
import com.dordatro.desktop.core.export.SaveDocumentResult
import java.nio.file.Path

/**
 * The file actions Ask needs to export an answer; open and reveal report their success as a
 * Boolean.
 */
interface AnswerExporter {
    /** Saves [request] as a document and reports the outcome. */
    suspend fun save(request: SaveDocumentRequest): SaveDocumentResult

    /** Opens [file]; returns whether that succeeded. */
    suspend fun open(file: Path): Boolean

    /** Reveals [file]; returns whether that succeeded. */
    suspend fun reveal(file: Path): Boolean
}
