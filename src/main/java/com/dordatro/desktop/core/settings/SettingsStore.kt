package com.dordatro.desktop.core.settings

import kotlinx.coroutines.flow.Flow

/**
 * Repository over the app settings.
 */
interface SettingsStore {
    /**
     * Flow of settings values to collect; get() reads a single value.
     */
    val settings: Flow<AppSettings>
    suspend fun get(): AppSettings

    /**
     * Applies [transform] to the current settings and returns the resulting value.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings
}
