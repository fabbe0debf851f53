package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.Composable

import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The theme for first-run surfaces. It follows the appearance, accent, text
 * scale and reduced motion from [settings]; without settings it uses the
 * defaults with reduced motion on.
 */
@Composable
fun FirstRunTheme(settings: AppSettings?, content: @Composable () -> Unit) =
    DordatroTheme(
        appearance = Appearance.fromName(settings?.appearance),
        accent = DordatroAccent.fromName(settings?.accent),
        textScale = settings?.textScale ?: 1f,
        reduceMotion = settings?.reduceMotion ?: true,
        content = content,
    )
