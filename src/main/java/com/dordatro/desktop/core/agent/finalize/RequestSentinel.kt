package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ResolvedCurrentRequest
import com.dordatro.desktop.core.agent.ledger.RunIds

/** Stable obligation id plus the fingerprint of the exact request it belongs to. */
data class RequestSentinel(val id: String, val requestFingerprint: String) {
    companion object {
        /**
         * Each call draws a fresh obligation id, and the fingerprint ties that id to this exact
         * request.
         */
        fun of(request: ResolvedCurrentRequest, ids: RunIds): RequestSentinel =
            RequestSentinel(ids.next(RunIds.Kind.OBLIGATION), request.fingerprint)
    }
}
