package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.PiiState
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Bundles what the egress boundary needs:
 *  - [policy] — the boundary decision.
 *  - [transformer] — the [PiiEgressTransformer] applied to outgoing content.
 *  - [computeDispatcher] — where detection work runs.
 *  - [versionState] — resolves a [DocumentVersionId] to its [PiiState].
 *
 * [liveModelAllowed] and [modelAvailableNow] both default to permissive.
 */
public class PiiEgress(
    public val policy: EgressPolicy,
    public val transformer: PiiEgressTransformer,
    public val computeDispatcher: CoroutineDispatcher,
    public val versionState: suspend (DocumentVersionId) -> PiiState,
    public val liveModelAllowed: Boolean = true,
    private val modelAvailableNow: () -> Boolean = { true },
) {
    /** Asks [modelAvailableNow] each time it is read. */
    public val modelAvailable: Boolean get() = modelAvailableNow()
}
