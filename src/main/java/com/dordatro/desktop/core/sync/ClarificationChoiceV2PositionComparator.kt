/*
 * Sorts clarification choices into ascending position order.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2

import kotlin.comparisons.compareValues

class ClarificationChoiceV2PositionComparator : Comparator<ClarificationChoiceV2> {
    /**
     * Equal positions give zero, so a stable sort keeps their incoming order.
     */
    override fun compare(a: ClarificationChoiceV2, b: ClarificationChoiceV2): Int = compareValues(a.position, b.position)
}
