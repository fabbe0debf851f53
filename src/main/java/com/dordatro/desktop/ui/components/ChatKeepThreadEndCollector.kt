package com.dordatro.desktop.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Keeps the list at its end: while pinned and the reported value drops below the
// last one, scrolls by the difference, then updates the pinned state and height.
internal class ChatKeepThreadEndCollector(
    private val atEnd: Ref.BooleanRef,
    private val height: Ref.IntRef,
    private val list: LazyListState,
) : FlowCollector<Pair<Int, Boolean>> {

    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (h, grew) = value
        // Example: pinned, stored height 500, new value 420, so the list scrolls forward by 80.
        if (atEnd.element && h < height.element) list.scrollBy((height.element - h).toFloat())
        // Must read the old height before the next line overwrites it; otherwise pinned becomes
        // true exactly when grew is false.
        atEnd.element = if (atEnd.element && h < height.element) !list.canScrollForward else !grew
        height.element = h
    }
}
