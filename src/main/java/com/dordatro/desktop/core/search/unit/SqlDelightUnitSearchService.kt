package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

/** Per-brain per-document FTS match counts as flat triples. */
internal fun countMatchesPerBrain(
    brainIds: List<BrainId>,
    service: SqlDelightUnitSearchService,
    match: String,
    limit: Long,
): List<Triple<BrainId, DocumentId, Int>> =
    brainIds.flatMap { brainId ->
        service.fts.countUnitMatchesPerDocumentInBrain(brainId.value, match, limit)
            .executeAsList()
            .map { row -> Triple(brainId, DocumentId(row.document_id), row.matches.toInt()) }
    }
