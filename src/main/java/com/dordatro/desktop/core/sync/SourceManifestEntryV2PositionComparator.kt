/*
 * Sorts source manifest entries into ascending position order.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2

import kotlin.comparisons.compareValues

class SourceManifestEntryV2PositionComparator : Comparator<SourceManifestEntryV2> {
    /**
     * Equal positions give zero, so a stable sort keeps their incoming order.
     */
    override fun compare(a: SourceManifestEntryV2, b: SourceManifestEntryV2): Int = compareValues(a.position, b.position)
}
