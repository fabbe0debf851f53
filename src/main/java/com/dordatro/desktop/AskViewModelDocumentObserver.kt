/*
 * Wraps DocumentRepository as a function from BrainId to that brain's document-list flow, so
 * callers hold only a function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.BrainId

import kotlinx.coroutines.flow.Flow

/** Observes the documents of the given brain. */
internal class AskViewModelDocumentObserver(
    private val receiver: DocumentRepository,
) : (BrainId) -> Flow<List<Document>> {
    /**
     * Passes the repository's flow through unchanged.
     */
    override operator fun invoke(brainId: BrainId): Flow<List<Document>> = receiver.observeDocuments(brainId)
}
