package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.search.assemble.SourceRange

/**
 * The range lookup for emitted units.
 *
 * For a set of emitted units it answers where each came from. A unit that cannot be resolved is
 * simply absent from the result rather than reported as an error.
 */
interface CitationRanges {

    /** The source range of each of [unitIds] that still resolves. */
    suspend fun of(unitIds: Collection<UnitId>): Map<UnitId, SourceRange>
}
