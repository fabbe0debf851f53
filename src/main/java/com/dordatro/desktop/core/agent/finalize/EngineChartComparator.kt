package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.domain.chat.PresentationBlock

/** Orders chart blocks by their table index. */
internal class EngineChartComparator : Comparator<PresentationBlock> {
    /**
     * A null table, if allowed, sorts before any non-null one.
     */
    override fun compare(a: PresentationBlock, b: PresentationBlock): Int =
        compareValues(a.table, b.table)
}
