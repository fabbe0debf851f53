/*
 * Labels each admitted evidence span in sequence and keeps it in memory, returning the existing
 * label when the same range is admitted again.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentSpan

class InMemoryEvidenceAdmission : EvidenceAdmission {
    private val labels = linkedMapOf<String, String>()
    private val spans = linkedMapOf<String, EvidenceSpan>()

    override fun admit(span: EvidenceSpan): String {
        // The key leaves out versionId and text, so the first span stored under a key is kept.
        val key = "${span.sourceRevisionId}|${span.unitId.value}|${span.charStart}|${span.charEnd}"
        return labels.getOrPut(key) {
            // The size is read before getOrPut inserts, so labels run S1, S2, S3.
            val label = "S${labels.size + 1}"
            spans[label] = span
            label
        }
    }

    override fun span(label: String): EvidenceSpan? = spans[label]
    override fun occurrences(label: String): List<ContentSpan> =
        spans[label]?.let { listOf(ContentSpan("h_$label", it.exactText)) } ?: emptyList()
    override val size: Int get() = labels.size
}
