package com.dordatro.desktop.ui.design

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut

/**
 * Platform-specific modifier-key handling for the desktop: macOS uses ⌘
 * as the primary modifier, Linux / Windows use Ctrl. Keeping the bindings
 * and their display labels together lets them stay consistent.
 */
object Platform {
    /** True when the JVM is running on macOS. Falls back to false when the
     * property is unset. */
    val isMac: Boolean = System.getProperty("os.name")
        .orEmpty()
        .lowercase()
        .contains("mac")

    /**
     * Builds a [KeyShortcut] with the platform-correct primary modifier:
     * Meta on macOS, Ctrl elsewhere. For bindings that should always
     * include Ctrl, see [controlShortcut].
     */
    fun shortcut(key: Key, shift: Boolean = false, alt: Boolean = false): KeyShortcut =
        KeyShortcut(
            key = key,
            ctrl = !isMac,
            meta = isMac,
            alt = alt,
            shift = shift,
        )

    /**
     * Binding that always includes Ctrl; adds Meta on macOS and Alt
     * elsewhere.
     */
    fun controlShortcut(key: Key): KeyShortcut = KeyShortcut(
        key = key,
        ctrl = true,
        meta = isMac,
        alt = !isMac,
    )

    /**
     * Builds a tooltip-friendly label for [key]. On macOS, joins symbols
     * ("⌘K", "⇧⌘Z", "⌥⌘G"); off-macOS, uses the "Ctrl+Shift+K" shape.
     * [key] should be the human-readable letter or keycap name only.
     */
    fun shortcutLabel(key: String, shift: Boolean = false, alt: Boolean = false): String {
        val sb = StringBuilder()
        if (isMac) {
            // Symbol order: ⌥ then ⇧ then ⌘.
            if (alt) sb.append('⌥')
            if (shift) sb.append('⇧')
            // ⌘ is always appended, matching the Meta that shortcut() sets on macOS. With alt and
            // shift on "K" the label is "⌥⇧⌘K", with no separators.
            sb.append('⌘')
            sb.append(key)
        } else {
            // Ctrl always leads because shortcut() uses it as the primary modifier off macOS. Alt
            // and Shift follow, so "K" gives "Ctrl+Alt+Shift+K".
            sb.append("Ctrl+")
            if (alt) sb.append("Alt+")
            if (shift) sb.append("Shift+")
            // The key text is appended as given, with no case change.
            sb.append(key)
        }
        return sb.toString()
    }
}
