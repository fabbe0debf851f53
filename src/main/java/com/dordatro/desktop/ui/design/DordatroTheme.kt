package com.dordatro.desktop.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.components.AppContextMenuRepresentation
import kotlinx.coroutines.delay
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/**
 * The Dordatro design system entry point. `DordatroTheme.colors` and
 * `DordatroTheme.type` resolve from the composition locals
 * `LocalDordatroColors` and `LocalDordatroType`.
 */
object DordatroTheme {
    /**
     * Readable only during composition; each value comes from the nearest enclosing provider of
     * its local.
     */
    val colors: DordatroColors
        @Composable @ReadOnlyComposable get() = LocalDordatroColors.current

    val type: DordatroType
        @Composable @ReadOnlyComposable get() = LocalDordatroType.current
}

/** Colours pushed down via composition local. */
val LocalDordatroColors: ProvidableCompositionLocal<DordatroColors> =
    staticCompositionLocalOf { DordatroColors.light() }

/** Type pushed down via composition local. */
val LocalDordatroType: ProvidableCompositionLocal<DordatroType> =
    staticCompositionLocalOf { DordatroType.default }

/**
 * Minimum interactive component size, provided at the theme root in place of
 * Material 3's default.
 */
private val MIN_INTERACTIVE_SIZE = 20.dp

/** Default poll interval for [systemInDarkTheme]. */
private const val SYSTEM_THEME_POLL_MILLIS = 1_000L

/**
 * Root theme. Material 3 is fed the full colour scheme via [toMaterialScheme]
 * so stock widgets render coherently in light and dark.
 */
@Composable
fun DordatroTheme(
    appearance: Appearance = Appearance.default,
    accent: DordatroAccent = DordatroAccent.default,
    textScale: Float = 1.0f,
    reduceMotion: Boolean = true,
    content: @Composable () -> Unit,
) {
    val dark = when (appearance) {
        // The poll loop runs only while this branch is composed; switching to Light or Dark leaves
        // it and cancels polling.
        Appearance.System -> systemInDarkTheme()
        Appearance.Light -> false
        Appearance.Dark -> true
    }

    val colors = if (dark) DordatroColors.dark(accent) else DordatroColors.light(accent)
    val type = DordatroType.default

    // Fold the user's in-app text scaling into Compose's global font scale, so
    // every text run (which is in sp) resizes without per-run changes.
    val baseDensity = LocalDensity.current
    // Only the font scale is multiplied, so sp text grows while dp sizes stay put: a base
    // fontScale of 1.0 with textScale 1.25 gives 1.25, so 16.sp renders like 20.dp.
    val scaledDensity = Density(baseDensity.density, baseDensity.fontScale * textScale)

    CompositionLocalProvider(
        LocalDordatroColors provides colors,
        LocalDordatroType provides type,
        androidx.compose.ui.platform.LocalDensity provides scaledDensity,
        LocalMinimumInteractiveComponentSize provides MIN_INTERACTIVE_SIZE,
        LocalReduceMotion provides reduceMotion,
        // Route stock context menus through the themed menu.
        LocalContextMenuRepresentation provides AppContextMenuRepresentation,
    ) {
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
            shapes = Shapes(
                extraSmall = DordatroShapes.control,
                small = DordatroShapes.control,
                medium = DordatroShapes.pane,
                large = DordatroShapes.pane,
                extraLarge = DordatroShapes.card,
            ),
                typography = type.toMaterialTypography(),
            content = content,
        )
    }
}

/**
 * Provides the [DordatroType] variant from [DordatroType.sansExceptAnswers] and a
 * matching Material typography to everything rendered inside [content].
 */
@Composable
fun SansExceptAnswers(
    content: @Composable () -> Unit,
) {
    val base = DordatroTheme.type
    // Both the variant and its typography are rebuilt only when the enclosing type changes.
    val type = remember(base) { base.sansExceptAnswers() }
    val typography = remember(type) { type.toMaterialTypography() }
    CompositionLocalProvider(LocalDordatroType provides type) {
        // Only typography is overridden here; the colour scheme and shapes come from the enclosing
        // MaterialTheme.
        MaterialTheme(typography = typography, content = content)
    }
}

/**
 * Returns true when the system is currently in dark mode. Uses Skiko's
 * [org.jetbrains.skiko.SystemTheme] so behaviour works on macOS / Windows /
 * Linux uniformly — no per-OS subprocess needed.
 *
 * The value is re-read every [intervalMillis] so theme changes are picked up.
 *
 * [isDark] is injectable; it defaults to reading the live OS value.
 */
@Composable
fun systemInDarkTheme(
    intervalMillis: Long = SYSTEM_THEME_POLL_MILLIS,
    isDark: () -> Boolean = remember { ::osIsDark },
): Boolean {
    // The first value is read synchronously so the first frame already has the right theme.
    var dark by remember { mutableStateOf(isDark()) }
    // Keyed on both inputs, so changing either restarts the loop. The default isDark is remembered
    // so the key stays stable across recompositions.
    LaunchedEffect(isDark, intervalMillis) {
        while (true) {
            // The wait comes first because the current value was just read above. The loop ends
            // when this leaves composition.
            delay(intervalMillis)
            val now = isDark()
            // When the value is unchanged, the state write is skipped.
            if (now != dark) dark = now
        }
    }
    return dark
}

// Reads the current OS theme through Skiko.
private fun osIsDark(): Boolean = currentSystemTheme == SystemTheme.DARK
