package com.dordatro.desktop.features.brains

/**
 * Comparator combinator: compare lastOpenedAt descending, using the
 * comparator passed in for the values.
 */
internal class LastOpenedDescending(
    private val comparator: Comparator<java.time.Instant?>,
) : Comparator<BrainListItem> {
    /**
     * Swapping a and b reverses the order. This also flips null placement: with
     * Comparator.nullsLast, brains never opened sort first.
     */
    override fun compare(a: BrainListItem, b: BrainListItem): Int =
        comparator.compare(b.lastOpenedAt, a.lastOpenedAt)
}
