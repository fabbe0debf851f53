package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.ingestion.ImportStage

/**
 * The status of a document row.
 * [InProgress] is the non-terminal state; [Ready] and [Failed] are terminal.
 */
sealed interface DocumentItemStatus {
    /** Queued or running, at the given import stage. */
    data class InProgress(val stage: ImportStage) : DocumentItemStatus

    /** Being imported without an owning job. */
    data object ImportingUnowned : DocumentItemStatus

    /** Syncing to the remote side. */
    data object RemoteSyncing : DocumentItemStatus

    /** Being indexed remotely. */
    data object RemoteIndexing : DocumentItemStatus

    /** Terminal success. */
    data object Ready : DocumentItemStatus

    /** Terminal failure with an error code. */
    data class Failed(val errorCode: String) : DocumentItemStatus

    /** The source is no longer present. */
    data object MissingAtSource : DocumentItemStatus
}
