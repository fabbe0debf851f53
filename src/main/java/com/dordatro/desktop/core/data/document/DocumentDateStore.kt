/*
 * Adds writes to the date lookup: candidate dates stored per version, a user-set date kept per
 * document rather than per version, and a query for the versions that need dating under a given
 * rules version.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

interface DocumentDateStore : DocumentDateRepository {
    suspend fun replaceCandidates(
        versionId: DocumentVersionId,
        candidates: List<DocumentDate>,
    )

    suspend fun setUserDate(
        documentId: DocumentId,
        value: DateValue,
    )

    suspend fun clearUserDate(documentId: DocumentId)

    suspend fun versionsNeedingDates(rulesVersion: Int): List<DocumentVersionId>
}
