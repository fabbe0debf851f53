package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The bounded flat card. Hairline border on the card surface, `card`
 * radius, internal spacing keyed to owned tokens, max reading width.
 *
 * **Flat:** no shadow, so separation is the hairline, not depth.
 *
 * [liveRegion] announces the content; pass `null` to leave it unannounced.
 */
@Composable
fun DordatroInlineCard(
    modifier: Modifier = Modifier,
    liveRegion: LiveRegionMode? = LiveRegionMode.Polite,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = DordatroTheme.colors
    // Modifier order matters. widthIn before fillMaxWidth caps the full width at the reading width.
    // clip comes before background so the fill follows the rounded card shape. The border uses the
    // same shape. padding comes after the border, so content sits inside it. Live-region semantics
    // are attached only when liveRegion is non-null.
    Column(
        modifier = modifier
            .widthIn(max = DordatroSizes.contentMaxReading)
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(c.surfaceCard)
            .border(DordatroSizes.hairline, c.hairline, DordatroShapes.card)
            .padding(DordatroSpacing.xl)
            .then(if (liveRegion != null) Modifier.semantics { this.liveRegion = liveRegion } else Modifier),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
