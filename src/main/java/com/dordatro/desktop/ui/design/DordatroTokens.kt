/*
 * Gives fixed colour tokens, read from the light palette, to code that draws outside the theme.
 */
package com.dordatro.desktop.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens by their page names, for code that draws outside a [DordatroTheme], such as a
 * review window's own backdrop. They follow the light palette.
 */
object DordatroTokens {
    /**
     * Built once, when the object is first used, from the light palette, whatever theme is
     * showing.
     */
    val colors = Colors(DordatroColors.light())

    /**
     * Only the page backdrop is exposed, taken from the palette's surface colour.
     */
    class Colors(palette: DordatroColors) {
        /** The page's backdrop. */
        val bgPage: Color = palette.surface
    }
}
