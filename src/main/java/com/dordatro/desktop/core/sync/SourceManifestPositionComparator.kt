/*
 * Sorts source manifest entries ascending by position; the comparator is private, so only this
 * file can use it.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2

/** Orders manifest entries by their position. */
private class SourceManifestPositionComparator : Comparator<SourceManifestEntryV2> {
    override fun compare(a: SourceManifestEntryV2, b: SourceManifestEntryV2): Int =
        compareValues(a.position, b.position)
}
