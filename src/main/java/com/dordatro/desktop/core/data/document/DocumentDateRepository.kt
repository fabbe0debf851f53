/*
 * Bulk lookup of dating information for document versions, keyed by version id.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

interface DocumentDateRepository {
    suspend fun datesFor(versionIds: Collection<DocumentVersionId>): Map<DocumentVersionId, DocumentDating>
}
