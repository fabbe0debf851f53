/*
 * Result of an anchor check: the exact text, or why it failed.
 */
package com.dordatro.desktop.core.chat

sealed interface AnchorCheck {
    data class Exact(val text: String) : AnchorCheck
    data class Failed(val reason: AnchorFailure) : AnchorCheck
}
