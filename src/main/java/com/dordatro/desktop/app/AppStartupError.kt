package com.dordatro.desktop.app

/**
 * The specific startup failure, surfaced to the UI.
 */
sealed interface AppStartupError {
    /** The app-data directory is not writable. */
    data object AppDataNotWritable : AppStartupError

    /** Database migrations failed. */
    data object DatabaseMigrationFailed : AppStartupError

    /** The database could not be opened. */
    data object DatabaseOpenFailed : AppStartupError

    /** The database key is unavailable. */
    data object DatabaseKeyUnavailable : AppStartupError

    /** The SettingsStore could not be opened. */
    data object StorageUnavailable : AppStartupError
}
