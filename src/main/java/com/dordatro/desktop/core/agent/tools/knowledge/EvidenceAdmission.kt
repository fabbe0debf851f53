package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentSpan

/**
 * Admits evidence spans under labels and looks them up by label.
 */
interface EvidenceAdmission {
    /**
     * How size relates to repeated admits of one span is left to each implementation.
     */
    val size: Int
    /** Admits [span] and returns its label. */
    fun admit(span: EvidenceSpan): String
    /** The span admitted under [label], or null. */
    fun span(label: String): EvidenceSpan?
    fun occurrences(label: String): List<ContentSpan>
}
