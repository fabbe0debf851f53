package com.dordatro.desktop.core.domain.document

/**
 * A phase of work on a remote document, as tracked by [RemoteDocumentActivity].
 */
enum class RemoteDocumentPhase {
    /**
     * A document missing from the phases map has no tracked phase.
     */
    SYNCING,
    INDEXING,
}
