package com.dordatro.desktop.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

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
