package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.document.DocumentVersion

/** rebuilds a full version from its stored id. */
interface VersionLookup {
    /** the reassembled version, or null if unknown. */
    suspend fun getVersion(id: String): DocumentVersion?
}
