package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiEgress
import kotlinx.coroutines.withContext

/**
 * Production [QueryNameGuard]: pseudonymizes the query text through the [PiiEgress]
 * transformer on its compute dispatcher. Reports [Guarded.Unavailable] when no egress is
 * configured or its model isn't available; blank text is returned as-is.
 */
internal class PiiQueryNameGuard(
    private val egress: PiiEgress?,
) : QueryNameGuard {

    override suspend fun protect(text: String, runId: String): Guarded {
        val cap = egress ?: return Guarded.Unavailable
        if (!cap.modelAvailable) return Guarded.Unavailable
        // Availability is checked first, so blank text still reports Unavailable when egress is
        // missing; otherwise blank text skips the transformer.
        if (text.isBlank()) return Guarded.Protected(text)
        // Each call builds a new session from the run id, e.g. runId "42" gives BrainId "run:42".
        val session = EgressSession("run:$runId")
        val out = withContext(cap.computeDispatcher) {
            cap.transformer.pseudonymizeText(
                text = text,
                session = session,
                brainIds = emptySet(), // no brain scope is known for the query
                modelAllowed = cap.liveModelAllowed,
            )
        }
        return Guarded.Protected(out)
    }
}
