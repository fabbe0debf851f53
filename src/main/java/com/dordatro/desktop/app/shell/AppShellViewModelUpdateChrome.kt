/*
 * Applies a chrome edit to persisted settings: stored settings are read back as ChromeState,
 * transformed, then written onto the chrome fields.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.settings.SettingsStore

/** Folds [transform] over the stored chrome state and persists the result. */
internal suspend fun updateChrome(store: SettingsStore, transform: (ChromeState) -> ChromeState) {
    store.update {
        // The transform runs on the settings value passed into the update block.
        val next = transform(it.toChromeState())
        // Enum choices are stored by name, and settings fields outside the chrome are carried over
        // by copy.
        it.copy(
            sidebarVisible = next.sidebarVisible,
            textScale = next.textScale,
            sidebarWidth = next.sidebarWidth,
            reduceMotion = next.reduceMotion,
            confirmQuit = next.confirmQuit,
            appearance = next.appearance.name,
            accent = next.accent.name,
            settingsPane = next.settingsPane.name,
        )
    }
}
