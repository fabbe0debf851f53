package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.search.evidence.EvidencePack

/**
 * The result of one overlapped run, with the prior-evidence load and the speculative
 * pack the overlap issued, if any.
 */
class Overlapped<out T>(
    val result: T,
    val prior: PriorEvidenceLoad?,
    val speculative: EvidencePack?,
)
