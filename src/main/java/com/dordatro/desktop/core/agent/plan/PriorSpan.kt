package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.knowledge.EvidenceSpan
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry

/**
 * One span from a prior turn, addressed by a short label, together with the
 * manifest [entry] of the source it came from.
 */
data class PriorSpan(
    val previousLabel: String,
    val entry: SourceManifestEntry,
    val span: EvidenceSpan,
)
