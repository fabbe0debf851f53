@file:JvmName("DocumentRepositoryKt")

package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.ids.BrainId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

/** Emits null (counts unknown) when collection starts, then the repository's counts. */
fun DocumentRepository.observeDocumentCountsByBrainOrUnknown(): Flow<Map<BrainId, BrainDocumentCounts>?> =
    observeDocumentCountsByBrain().onStart<Map<BrainId, BrainDocumentCounts>?> { emit(null) }
