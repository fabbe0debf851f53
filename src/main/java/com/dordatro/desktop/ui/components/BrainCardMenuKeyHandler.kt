/*
 * Keyboard handler that opens a card's context menu by setting a shared MutableState flag, which
 * any composable holding the same state sees.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * A null menu turns the handler off; the list lambda itself is never called here.
 */
private class BrainCardMenuKeyHandler(
  private val menu: (() -> List<MenuItem>)?,
  private val menuOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Only the Shift+F10 context-menu chord opens the menu.
    val opens =
      menu != null &&
        event.type == KeyEventType.KeyDown &&
        event.key == Key.F10 &&
        event.isShiftPressed
    if (opens) menuOpen.value = true
    // Returning true only for the matched chord consumes that event, and every other key passes on
    // unhandled.
    return opens
  }
}
