package com.dordatro.desktop.core.domain.document

import java.time.Instant

/**
 * The two temporal facts about an imported document, persisted together: when it was
 * ingested ([importedAt]) and, if one could be derived, the document's effective date
 * ([documentDate]). Null [documentDate] means no date was derived.
 */
data class DocumentDating(
    val importedAt: Instant,
    val documentDate: DocumentDate? = null,
)
