/*
 * Lists ready documents for every brain in the scope, taking one snapshot of each brain's document
 * flow instead of observing later updates. The result follows scope brain order, then repository
 * order within each brain.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.search.intent.ScopeDocumentCatalog
import com.dordatro.desktop.core.search.intent.ScopedDocument
import kotlinx.coroutines.flow.first

/**
 * Catalogs ready documents from the document repository. Documents without a latest version or not in the ready status are excluded.
 */
class DocumentRepositoryCatalog(
    private val documents: DocumentRepository,
) : ScopeDocumentCatalog {

    override suspend fun readyDocuments(scope: BrainScope): List<ScopedDocument> = buildList {
        for (brainId in scope.brainIds) {
            // `first()` suspends until the flow emits, and an empty emission contributes nothing
            // for that brain.
            for (document in documents.observeDocuments(brainId).first()) {
                // A document with no latest version is skipped before its status is checked, since
                // the version id is required for the output.
                val version = document.latestVersionId ?: continue
                if (document.status != DocumentStatus.Ready) continue
                add(
                    ScopedDocument(
                        documentId = document.id,
                        brainId = document.brainId,
                        versionId = version,
                        displayName = document.displayName,
                    ),
                )
            }
        }
    }
}
