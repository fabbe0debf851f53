/*
 * Orders pairs so those whose stream equals privateStream come first; the first component is
 * ignored, and other streams tie.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncStream

private class StreamPrivateFirstComparator(
    private val privateStream: SyncStream,
) : Comparator<Pair<*, SyncStream>> {
    override fun compare(a: Pair<*, SyncStream>, b: Pair<*, SyncStream>): Int =
        compareValues(
            if (a.second == privateStream) 0 else 1,
            if (b.second == privateStream) 0 else 1,
        )
}
