/*
 * While the menu state is Open, shows a MenuPopup at the rounded top-left of its rect with each
 * item mapped to a MenuItem; dismissing sets the state to Closed.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.round

/** Context-menu rendering through [MenuPopup], opened at the top-left of the menu's rect. */
@OptIn(ExperimentalFoundationApi::class)
internal object AppContextMenuRepresentation : ContextMenuRepresentation {
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        // Read once into a local so the smart cast to Open holds for status.rect.
        val status = state.status
        if (status is ContextMenuState.Status.Open) {
            // Remembered per state so the dismiss lambda keeps its identity across recompositions.
            val onDismiss = remember(state) { { state.status = ContextMenuState.Status.Closed } }
            MenuPopup(
                status.rect.topLeft.round(),
                onDismiss,
                items().map { MenuItem(label = it.label, onClick = it.onClick) },
            )
        }
    }
}
