package com.dordatro.desktop.core.domain.document

import com.dordatro.desktop.core.domain.ids.DocumentId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory view of the current phase of work on each remote document, keyed by document id.
 * Entries are added by [publish] and removed by [clear].
 */
class RemoteDocumentActivity {

    private val state = MutableStateFlow(mapOf<DocumentId, RemoteDocumentPhase>())

    val phases: StateFlow<Map<DocumentId, RemoteDocumentPhase>> = state

    fun publish(documentId: DocumentId, phase: RemoteDocumentPhase) {
        // update retries on concurrent change, so parallel publishes are not lost; publishing
        // again for an id replaces its phase.
        state.update { current -> current + (documentId to phase) }
    }

    fun clear(documentId: DocumentId) {
        // Clearing an id that is not present leaves the map unchanged.
        state.update { current -> current - documentId }
    }
}
