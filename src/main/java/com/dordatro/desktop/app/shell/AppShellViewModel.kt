package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent

/**
 * Reads the shell's chrome state out of the stored settings.
 */
internal fun AppSettings.toChromeState() = ChromeState(
    sidebarVisible = sidebarVisible,
    textScale = textScale,
    sidebarWidth = sidebarWidth,
    reduceMotion = reduceMotion,
    confirmQuit = confirmQuit,
    appearance = Appearance.fromName(appearance),
    accent = DordatroAccent.fromName(accent),
    settingsPane = SettingsPane.fromName(settingsPane),
)

/** Snake_case screen name for a destination. */
fun screenName(destination: AppDestination): String = when (destination) {
    // This when has no else branch, so a new destination must be named here. Team and Settings
    // names embed the lowercased constant name, so renaming a constant changes the reported name.
    AppDestination.Home -> "home"
    AppDestination.Ask -> "ask"
    // Brain detail and locked team names omit their arguments.
    AppDestination.Brains -> "brains"
    is AppDestination.BrainDetail -> "brain"
    is AppDestination.Team -> "team_${destination.section.name.lowercase()}"
    AppDestination.TeamJoin -> "team_join"
    AppDestination.TeamOwnerSetup -> "team_owner_setup"
    is AppDestination.TeamLocked -> "team_locked"
    is AppDestination.Settings -> "settings_${destination.pane.name.lowercase()}"
}
