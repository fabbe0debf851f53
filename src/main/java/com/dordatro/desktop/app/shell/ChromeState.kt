package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent

/**
 * Chrome state the shell observes. Persisted through
 * [com.dordatro.desktop.core.settings.AppSettings].
 */
data class ChromeState(
    val sidebarVisible: Boolean = true,
    val textScale: Float = 1.0f,
    val sidebarWidth: Float? = null,
    val reduceMotion: Boolean = false,
    val confirmQuit: Boolean = true,
    val appearance: Appearance = Appearance.default,
    val accent: DordatroAccent = DordatroAccent.default,
    val settingsPane: SettingsPane = SettingsPane.Default,
)
