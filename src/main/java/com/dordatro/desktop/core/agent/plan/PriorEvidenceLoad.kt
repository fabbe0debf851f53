package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.PassageDating
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * The result of loading the spans a follow-up's qualifier referred to.
 *
 * A load either produced spans to ground the plan in, or it produced a reason.
 */
sealed interface PriorEvidenceLoad {
    /**
     * The loaded spans, with the passage dating for each document version.
     */
    data class Verified(
        val spans: List<PriorSpan>,
        val datings: Map<DocumentVersionId, PassageDating> = emptyMap(),
    ) : PriorEvidenceLoad

    /** The reason the referent could not be carried forward. */
    data class Unusable(
        val reason: PriorEvidenceFailure,
    ) : PriorEvidenceLoad
}
