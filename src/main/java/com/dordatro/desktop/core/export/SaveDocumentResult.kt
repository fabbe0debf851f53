/*
 * Models the three outcomes of a save: the saved file's path, a cancellation that carries no data,
 * or a failure with a SaveFailure reason.
 */
package com.dordatro.desktop.core.export

import java.nio.file.Path

sealed interface SaveDocumentResult {
    data class Saved(val file: Path) : SaveDocumentResult
    data object Cancelled : SaveDocumentResult
    data class Failed(val reason: SaveFailure) : SaveDocumentResult
}
