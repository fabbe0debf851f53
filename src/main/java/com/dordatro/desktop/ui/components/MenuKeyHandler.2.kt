package com.dordatro.desktop.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Opens the row's menu from the keyboard on Shift+F10. */
private class MenuKeyHandler(private val menuOpen: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    /**
     * Returns true only for a Shift+F10 key-down, consuming it; key-ups and other keys pass
     * through.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val shortcut = event.type == KeyEventType.KeyDown &&
            event.key == Key.F10 &&
            event.isShiftPressed
        // Never sets false, so this shortcut cannot close the menu.
        if (shortcut) menuOpen.value = true
        return shortcut
    }
}
