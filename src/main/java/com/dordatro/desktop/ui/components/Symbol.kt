/*
 * Draws a DordatroIcon alone as decorative art in the theme's secondary content colour, at the
 * standard icon size unless told otherwise.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * An icon drawn on its own as art, e.g. over an empty state, in the secondary tone. It is
 * decorative: the text beside it carries the meaning.
 */
@Composable
fun Symbol(name: DordatroIcon, size: Dp = DordatroSizes.iconSize, modifier: Modifier = Modifier) {
    // The size is applied after the caller's modifier, so it takes the place of any size set
    // there.
    Icon(name.vector, contentDescription = null, modifier = modifier.size(size), tint = DordatroTheme.colors.contentSecondary)
}
