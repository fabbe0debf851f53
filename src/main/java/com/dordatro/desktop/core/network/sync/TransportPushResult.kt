/*
 * Outcome of a transport push: Success lists accepted entries, while Rejected also carries the
 * error code and optional local sequence values.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.domain.sync.SyncErrorCode

sealed interface TransportPushResult {
    class Success(
        val accepted: List<AcceptedEntryDto>,
    ) : TransportPushResult

    class Rejected(
        val code: SyncErrorCode,
        val failedLocalSeq: String?,
        val accepted: List<AcceptedEntryDto>,
        val authorMaxLocalSeq: String? = null,
    ) : TransportPushResult
}
