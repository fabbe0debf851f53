package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiDetectorStats
import com.dordatro.desktop.core.pii.PiiEgressTransformer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Pre-egress PII pseudonymizer, backed by [PiiEgressTransformer].
 * Passes the run's brain allowlist and model permission to the transformer.
 *
 * The pseudonymization runs on [compute] so the caller's thread isn't blocked.
 */
class PiiTextPseudonymizer(
    private val transformer: PiiEgressTransformer,
    private val brainIds: Set<BrainId>,
    private val modelAllowed: Boolean,
    private val compute: CoroutineDispatcher,
) : TextPseudonymizer {

    override suspend fun pseudonymize(text: String, session: EgressSession): String {
        // Blank text comes back unchanged, without reaching the transformer or switching
        // dispatchers.
        if (text.isBlank()) return text
        // The brain allowlist and model permission are fixed at construction; each call supplies
        // only the session.
        return withContext(compute) { transformer.pseudonymizeText(text, session, brainIds, modelAllowed) }
    }

    override fun detectorStats(): PiiDetectorStats = transformer.detectorStats()
}
