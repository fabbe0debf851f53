/*
 * Records where a context-menu gesture happens in remembered state and, while a position is
 * stored, shows a popup of items there; dismissing the popup clears the position.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.contextMenuOpenDetector
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

/**
 * Opening a context menu inside [content]'s region shows a [MenuPopup] at the pointer
 * position; dismissing the popup clears it again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContextMenuArea(
    items: () -> List<MenuItem>,
    content: @Composable () -> Unit,
) {
    // Null means no menu is open; otherwise it holds the popup's offset inside the Box.
    var at by remember { mutableStateOf<IntOffset?>(null) }
    // round() snaps each coordinate to the nearest whole pixel, so (10.6, 4.2) becomes (11, 4).
    val openDetector = Modifier.contextMenuOpenDetector { position -> at = position.round() }
    Box(modifier = openDetector, contentAlignment = Alignment.TopStart) {
        content()
        // items() runs again whenever this scope recomposes while the menu is open, not only when
        // it opens.
        at?.let { offset -> MenuPopup(offset = offset, onDismiss = { at = null }, items = items()) }
    }
}
