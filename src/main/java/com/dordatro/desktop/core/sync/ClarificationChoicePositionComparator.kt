/*
 * Orders clarification choices ascending by position; being private, the comparator is usable only
 * within this file.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2

private class ClarificationChoicePositionComparator : Comparator<ClarificationChoiceV2> {
    override fun compare(a: ClarificationChoiceV2, b: ClarificationChoiceV2): Int =
        compareValues(a.position, b.position)
}
