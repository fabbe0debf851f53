package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** rebuilds a full version from its stored id. */
fun interface VersionLookup {
    /** the reassembled version, or null if unknown. */
    suspend fun getVersion(id: DocumentVersionId): DocumentVersion?
}
