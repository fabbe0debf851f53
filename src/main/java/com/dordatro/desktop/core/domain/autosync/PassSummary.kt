/*
 * Immutable set of per-pass counters, each defaulting to zero, that can be combined field by field
 * with the plus operator.
 */
package com.dordatro.desktop.core.domain.autosync

data class PassSummary(
    val checked: Int = 0,
    val updated: Int = 0,
    val added: Int = 0,
    val relinked: Int = 0,
    val markedMissing: Int = 0,
    val revived: Int = 0,
    val unchanged: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
) {
    /**
     * Adds every counter pairwise into a new instance, so checked 3 plus checked 2 gives 5, and
     * PassSummary() with no arguments leaves any summary unchanged.
     */
    operator fun plus(other: PassSummary) = PassSummary(
        checked = checked + other.checked,
        updated = updated + other.updated,
        added = added + other.added,
        relinked = relinked + other.relinked,
        markedMissing = markedMissing + other.markedMissing,
        revived = revived + other.revived,
        unchanged = unchanged + other.unchanged,
        skipped = skipped + other.skipped,
        failed = failed + other.failed,
    )
}
