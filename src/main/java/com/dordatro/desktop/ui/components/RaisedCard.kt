package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroColors

// Shadow colours of the raised card, as ARGB values.
private const val RAISED_NEAR_LIGHT = 253_631_513L // 0x0F1E1C19
private const val RAISED_FAR_LIGHT = 303_963_161L // 0x121E1C19
private const val RAISED_NEAR_DARK = 1_375_731_712L // 0x52000000
private const val RAISED_FAR_DARK = 1_073_741_824L // 0x40000000

/**
 * The raised card surface: two stacked shadows, tight and diffuse, tuned per
 * theme, then a [DordatroColors.surfaceCard] fill clipped to [shape].
 */
public fun Modifier.raisedCard(
    colors: DordatroColors,
    shape: Shape,
    corner: Dp,
): Modifier {
    // Dark theme uses much higher shadow alpha than light; near and far pick by the same flag.
    val near = if (colors.isDark) Color(RAISED_NEAR_DARK) else Color(RAISED_NEAR_LIGHT)
    val far = if (colors.isDark) Color(RAISED_FAR_DARK) else Color(RAISED_FAR_LIGHT)
    // Shadows are added before the clip so they paint outside the card edge; clipping first would
    // cut them off.
    return this
        .cssShadow(near, 1.dp, 2.dp, corner = corner)
        .cssShadow(far, 8.dp, 24.dp, (-4).dp, corner)
        .clip(shape)
        .background(colors.surfaceCard)
}
