package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.search.DocumentPreference
import com.dordatro.desktop.core.search.time.ResolvedTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The outcome of interpreting a time expression, ready for a retrieval tool
 * to apply.
 *
 * [resolved] is the resolved window, or null when there is none. [applied]
 * records how the tool applied the scope. [importedEntries], when non-null,
 * carries the manifest entries found in range. [form] is an optional label
 * for the kind of window.
 *
 * [metadata] renders this as the JSON payload a tool returns so the model can
 * cite the concrete window it searched.
 */
data class TimeScope(
    val resolved: ResolvedTime?,
    val applied: TimeApplied,
    val importedEntries: List<SourceManifestEntry>? = null,
    /** The document preference this scope was resolved with, if any. */
    val preference: DocumentPreference? = null,
    val form: String? = null,
) {
    /**
     * Keys for absent values are left out rather than written as null, so basis, from, to and
     * recency appear together or not at all.
     */
    fun metadata(): JsonObject = buildJsonObject {
        put("applied", applied.name)
        if (form != null) put("form", form)
        if (resolved != null) {
            put("basis", resolved.basis.name)
            // The start date is inclusive, so a one-day window reports the same date in from and
            // to.
            put("from", resolved.startDate.toString())
            // The end date is exclusive; report the last included day.
            put("to", resolved.endDate.minusDays(1).toString())
            put("recency", resolved.recency.name)
        }
        // An empty list reports zero; a null list leaves the key out.
        if (importedEntries != null) put("documentsInRange", importedEntries.size)
    }
}
