package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.PiiState

/** Reads the current PII state of a document version, or null if the version is missing. */
internal class DocumentPiiStateLoader(private val documents: DocumentComponents) {
    /**
     * A missing version yields null via the safe call instead of reaching piiState.
     */
    suspend operator fun invoke(id: DocumentVersionId): PiiState? = documents.importPersistence.getVersion(id)?.piiState
}
