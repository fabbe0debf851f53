package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.search.evidence.EvidencePack

/**
 * Builds [EvidencePack]s for chat requests.
 */
interface EvidenceService {
    /** Returns the evidence for [request], or `null`. */
    suspend fun retrieve(request: EvidenceRequest): EvidencePack?
}
