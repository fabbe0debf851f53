package com.dordatro.desktop.core.search.unit

/** One page of an exhaustive walk; [nextCursor] null ⇔ the walk ended on this page. */
public data class ExhaustivePage(
    val units: List<MatchedUnit>,
    val nextCursor: ExhaustiveCursor?,
) {
    /**
     * True when this page ended the walk, so no further page exists.
     */
    val exhausted: Boolean get() = nextCursor == null
}
