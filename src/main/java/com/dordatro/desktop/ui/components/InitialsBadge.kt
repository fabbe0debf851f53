/*
 * Draws a fixed-size rounded badge whose fill and text tone switch together on highlighted: ink
 * with OnInk text, otherwise the card surface with Secondary text.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Small rounded badge showing a short text such as initials; hidden from accessibility services.
 */
@Composable
fun InitialsBadge(text: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    val colors = DordatroTheme.colors
    // The caller's modifier comes first, so the badge's own size and shape apply after it; clip
    // precedes background to round the fill, and clearAndSetSemantics also drops the caption's
    // semantics.
    Box(
        modifier = modifier
            .size(DordatroSizes.badgeSize)
            .clip(RoundedCornerShape(DordatroSizes.badgeCorner))
            .background(if (highlighted) colors.ink else colors.surfaceCard)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = text,
            role = TextRole.Caption,
            tone = if (highlighted) ContentTone.OnInk else ContentTone.Secondary,
        )
    }
}
