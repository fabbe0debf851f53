/*
 * Sealed, so a when over these states can be exhaustive without an else branch.
 */
package com.dordatro.desktop.core.domain.document

/** Lifecycle state of a document. */
sealed interface DocumentStatus {
    data object Importing : DocumentStatus
    data object Ready : DocumentStatus
    data class Failed(val code: String) : DocumentStatus
    data object MissingAtSource : DocumentStatus
}
