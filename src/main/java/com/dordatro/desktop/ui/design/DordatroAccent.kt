package com.dordatro.desktop.ui.design

import androidx.compose.ui.graphics.Color

/**
 * The accent colours. Each accent has, for light and for dark mode, an ink colour, a wash of it and the colour
 * drawn on top of the ink.
 */
enum class DordatroAccent(
    internal val lightInk: Color,
    internal val lightInkWash: Color,
    internal val lightOnInk: Color,
    internal val darkInk: Color,
    internal val darkInkWash: Color,
    internal val darkOnInk: Color,
) {
    /**
     * Each colour is a 0xAARRGGBB literal with full alpha. The ink pairs with its on-ink colour
     * for text drawn on the ink, and the wash is a tint for backgrounds.
     */
    Teal(
        lightInk = Color(0xFF0E766E), lightInkWash = Color(0xFFE7F1F0), lightOnInk = Color(0xFFFFFFFF),
        darkInk = Color(0xFF569F9A), darkInkWash = Color(0xFF212927), darkOnInk = Color(0xFF1A1917),
    ),
    Terracotta(
        lightInk = Color(0xFFA8502A), lightInkWash = Color(0xFFF2E9E1), lightOnInk = Color(0xFFFFFFFF),
        darkInk = Color(0xFFD2875A), darkInkWash = Color(0xFF362A21), darkOnInk = Color(0xFF1A1917),
    ),
    /**
     * Entry names are matched exactly by fromName, so renaming an accent sends old names to the
     * default.
     */
    Ink(
        lightInk = Color(0xFF2F5D62), lightInkWash = Color(0xFFD8DEDA), lightOnInk = Color(0xFFFFFFFF),
        darkInk = Color(0xFF7A979B), darkInkWash = Color(0xFF272A29), darkOnInk = Color(0xFF1B1A18),
    ),
    Moss(
        lightInk = Color(0xFF2E6B3F), lightInkWash = Color(0xFFD8E0D5), lightOnInk = Color(0xFFFFFFFF),
        darkInk = Color(0xFF739C7E), darkInkWash = Color(0xFF272C26), darkOnInk = Color(0xFF1B1A18),
    ),
    Indigo(
        lightInk = Color(0xFF4B4F9E), lightInkWash = Color(0xFFDCDBE4), lightOnInk = Color(0xFFFFFFFF),
        darkInk = Color(0xFF8A8DC0), darkInkWash = Color(0xFF28282C), darkOnInk = Color(0xFF1B1A18),
    );

    /** The ink colour for the active [dark] mode. */
    fun ink(dark: Boolean): Color = if (dark) darkInk else lightInk

    companion object {
        /**
         * fromName also returns this for any unmatched name, so changing it changes the fallback
         * for every unknown stored name.
         */
        val default: DordatroAccent = Teal

        /** Lookup by name; an unknown or absent name falls back to [default] (Teal). */
        fun fromName(name: String?): DordatroAccent = entries.firstOrNull { it.name == name } ?: default
    }
}
