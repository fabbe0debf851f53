package com.dordatro.desktop.app

import com.dordatro.desktop.core.settings.SettingsStore

/**
 * Diagnostics and crash reporting hooks run during app startup.
 */
interface AppReporting {

    /**
     * Runs before any other startup work.
     */
    suspend fun beforeBootstrap()

    /**
     * Attaches reporting once startup has the settings store.
     */
    suspend fun attach(store: SettingsStore)
}
