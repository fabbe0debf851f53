/*
 * Renders StatusBadge under the shorter name Badge, forwarding text, tone and modifier unchanged.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A badge under the short name the settings page uses; the one badge is [StatusBadge]. */
@Composable
fun Badge(text: String, tone: BadgeTone, modifier: Modifier = Modifier) {
    StatusBadge(text, tone, modifier)
}
