/*
 * Defines the app's colour palette as one immutable set of named colours, with one set for the
 * light theme and one for the dark theme. The factory functions fill surfaces, text and signal
 * colours from fixed values, and take the ink, gold and glow roles from a DordatroAccent.
 * toMaterialScheme maps the palette onto a Material 3 ColorScheme so Material components use the
 * same colours. Light and Dark are ready-made palettes for the default accent; palettes for other
 * accents come from calling light or dark directly.
 */
package com.dordatro.desktop.ui.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * App palette for the light and dark themes, built from an [DordatroAccent].
 */
@Immutable
data class DordatroColors(
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceCard: Color,
    val hover: Color,
    val content: Color,
    val contentSecondary: Color,
    val contentFaint: Color,
    val selection: Color,
    val hairline: Color,
    val rule: Color,
    val ink: Color,
    val onInk: Color,
    val inkWash: Color,
    val signalError: Color,
    val signalWarn: Color,
    val signalOk: Color,
    val gold: Color,
    val goldSoft: Color,
    val goldLine: Color,
    val glow: Color,
    val glowInk: Color,
    val warnSurface: Color,
    val warnLine: Color,
    val warnTile: Color,
    val warnInk: Color,
    val errorSurface: Color,
    val isDark: Boolean,
) {
    /**
     * Starts from the stock dark or light Material scheme, chosen by isDark, and overrides roles
     * with palette colours. Several Material roles share one colour: outline and outlineVariant
     * both take hairline, and the five surfaceContainer levels use only surfaceRaised or
     * surfaceCard. Roles not listed here keep the stock scheme values and do not follow the
     * accent.
     */
    fun toMaterialScheme(): ColorScheme =
        (if (isDark) darkColorScheme() else lightColorScheme()).copy(
            primary = ink,
            onPrimary = onInk,
            primaryContainer = inkWash,
            onPrimaryContainer = content,
            secondary = contentSecondary,
            onSecondary = surface,
            secondaryContainer = inkWash,
            onSecondaryContainer = content,
            tertiary = signalWarn,
            background = surface,
            onBackground = content,
            surface = surface,
            onSurface = content,
            surfaceVariant = surfaceRaised,
            onSurfaceVariant = contentSecondary,
            error = signalError,
            onError = surface,
            errorContainer = surfaceRaised,
            onErrorContainer = signalError,
            outline = hairline,
            outlineVariant = hairline,
            surfaceContainer = surfaceRaised,
            surfaceContainerHigh = surfaceRaised,
            surfaceContainerHighest = surfaceCard,
            surfaceContainerLow = surfaceRaised,
            surfaceContainerLowest = surfaceCard,
        )

    /**
     * The alpha constants are kept as pairs so that the light and dark themes can tint the same
     * roles with slightly different strengths.
     */
    companion object {
        // per-state alpha constants
        private const val STATE_SOFT_LIGHT = 0.10f
        // Alpha values for accent-tinted fills and borders. The dark values (0.12 and 0.38) are a
        // little higher than the light ones (0.10 and 0.35).
        private const val STATE_LINE_LIGHT = 0.35f
        private const val STATE_SOFT_DARK = 0.12f
        private const val STATE_LINE_DARK = 0.38f
        // These alphas apply to a black overlay on light surfaces and a white overlay on dark
        // surfaces, for the selection colour.
        private const val SELECTION_LIGHT = 0.06f
        private const val SELECTION_DARK = 0.08f

        // The gold, glow and glowInk roles are all exactly accent.lightInk, so changing the accent
        // moves them together. goldSoft and goldLine use the same ink at alpha 0.10 and 0.35.
        fun light(accent: DordatroAccent = DordatroAccent.default) = DordatroColors(
            surface = Color(0xFFF6F4EF),
            surfaceRaised = Color(0xFFF0EDE6),
            surfaceCard = Color(0xFFFFFDFA),
            hover = Color(0xFFEAE6DD),
            content = Color(0xFF1D1C19),
            contentSecondary = Color(0xFF6A655B),
            contentFaint = Color(0xFF716B60),
            selection = Color.Black.copy(alpha = SELECTION_LIGHT),
            hairline = Color(0xFFDED9CF),
            rule = Color(0xFFE4DFD5),
            ink = accent.lightInk,
            onInk = accent.lightOnInk,
            inkWash = accent.lightInkWash,
            signalError = Color(0xFFB3261E),
            signalWarn = Color(0xFF8A5A00),
            signalOk = Color(0xFF2E6B3F),
            gold = accent.lightInk,
            goldSoft = accent.lightInk.copy(alpha = STATE_SOFT_LIGHT),
            goldLine = accent.lightInk.copy(alpha = STATE_LINE_LIGHT),
            glow = accent.lightInk,
            glowInk = accent.lightInk,
            warnSurface = Color(0xFFFAF5E9),
            warnLine = Color(0xFFE9DCBE),
            warnTile = Color(0xFFE8DBBB),
            warnInk = Color(0xFF8A6A1E),
            errorSurface = Color(0xFFFBEDEB),
            isDark = false,
        )

        // warnSurface, warnLine, warnTile and errorSurface are translucent ARGB values, so the
        // dark surface shows through them. For example, the alpha byte 0x17 in warnSurface is
        // 23/255, or about 9% opacity.
        fun dark(accent: DordatroAccent = DordatroAccent.default) = DordatroColors(
            surface = Color(0xFF1A1917),
            surfaceRaised = Color(0xFF211F1C),
            surfaceCard = Color(0xFF1F1E1B),
            hover = Color(0xFF2A2824),
            content = Color(0xFFECEAE5),
            contentSecondary = Color(0xFFA8A398),
            contentFaint = Color(0xFF8D8579),
            selection = Color.White.copy(alpha = SELECTION_DARK),
            hairline = Color(0xFF35322D),
            rule = Color(0xFF2C2A26),
            ink = accent.darkInk,
            onInk = accent.darkOnInk,
            inkWash = accent.darkInkWash,
            signalError = Color(0xFFE08073),
            signalWarn = Color(0xFFE4B45A),
            signalOk = Color(0xFF8CCB9A),
            gold = accent.darkInk,
            goldSoft = accent.darkInk.copy(alpha = STATE_SOFT_DARK),
            goldLine = accent.darkInk.copy(alpha = STATE_LINE_DARK),
            glow = accent.darkInk,
            glowInk = accent.darkInk,
            warnSurface = Color(0x17C9A357),
            warnLine = Color(0x42C9A357),
            warnTile = Color(0x2EC9A357),
            warnInk = Color(0xFFD9B664),
            errorSurface = Color(0x1AE08073),
            isDark = true,
        )

        // Both palettes are built once, when the companion object initialises, and always use
        // DordatroAccent.default.
        val Light: DordatroColors = light()
        val Dark: DordatroColors = dark()
    }
}
