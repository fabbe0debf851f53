package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

/**
 * Only table and kind must appear in decoded input; every other property takes its default when
 * its key is missing.
 */
@Serializable
data class PresentationBlock(
    val table: Int,
    val kind: BlockKind,
    val columns: List<PresentationColumn> = emptyList(),
    val entitiesAre: ComparisonAxis? = null,
    val groups: List<RowGroup> = emptyList(),
    val defaultSort: DefaultSort? = null,
    // An absent JSON key decodes as null.
    val chart: ChartSpec? = null,
) {
    /** Finds the column with the given index, or null when there is none. */
    fun column(index: Int): PresentationColumn? = columns.firstOrNull { it.index == index }
}
