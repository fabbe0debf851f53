/*
 * Names the target of a direct read: a document, an optional nullable version, and a locator
 * query.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

data class DirectReadRequest(
    val documentId: DocumentId,
    val versionId: DocumentVersionId?,
    val locator: LocatorQuery,
)
