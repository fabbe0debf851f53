/*
 * Maps a theme's colours to the rail's named roles, adding translucent washes of the content
 * colour and an accent at any alpha.
 */
package com.dordatro.desktop.ui.components

import com.dordatro.desktop.ui.design.DordatroColors

internal class RailPalette(colors: DordatroColors) {
    val text = colors.content
    val surface = colors.surfaceCard
    val accent = colors.glow
    val accentInk = colors.glowInk
    val muted = colors.contentSecondary
    val faint = colors.contentFaint
    val line = colors.content.copy(alpha = 0.10f)
    val wash5 = colors.content.copy(alpha = 0.05f)
    val wash6 = colors.content.copy(alpha = 0.06f)
    val wash8 = colors.content.copy(alpha = 0.08f)

    /**
     * Sets the accent's alpha rather than scaling it, so accent(0.2f) gives alpha 0.2 whatever the
     * glow's own alpha.
     */
    fun accent(alpha: Float) = accent.copy(alpha = alpha)
}
