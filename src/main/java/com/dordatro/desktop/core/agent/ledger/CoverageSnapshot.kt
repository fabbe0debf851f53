/*
 * Holds one denominator's per-state counts, derives readability and completion from them, and
 * renders them as a JSON payload and a one-line text summary.
 */
package com.dordatro.desktop.core.agent.ledger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tool-derived coverage counts; completion means every readable unit was finally observed. */
data class CoverageSnapshot(
    val key: DenominatorKey,
    val total: Int,
    val notVisited: Int,
    val structureOnly: Int,
    val extractivePreview: Int,
    val rawObserved: Int,
    val unreadable: Int,
) {
    val readable: Int get() = total - unreadable
    /**
     * Unreadable entries are excluded, so total 10 with 2 unreadable and 8 raw-observed is
     * complete; an empty denominator is complete too.
     */
    val complete: Boolean get() = rawObserved == readable
    val previewAssisted: Boolean get() = extractivePreview > 0 || structureOnly > 0

    fun payload(): JsonObject =
        buildJsonObject {
            put("versionId", key.versionId.value)
            put("sourceRevisionId", key.sourceRevisionId)
            put("region", key.region)
            put("total", total)
            put("rawObserved", rawObserved)
            put("extractivePreview", extractivePreview)
            put("structureOnly", structureOnly)
            put("notVisited", notVisited)
            put("unreadable", unreadable)
            put("complete", complete)
        }

    /**
     * Reports rawObserved against readable, not total, so unreadable units are not presented as
     * unread.
     */
    fun modelView(): String =
        "coverage ${key.region}: $rawObserved of $readable readable units read in full, " +
            "$extractivePreview preview-only, $structureOnly structure-only, " +
            "$notVisited not visited, $unreadable unreadable"
}
