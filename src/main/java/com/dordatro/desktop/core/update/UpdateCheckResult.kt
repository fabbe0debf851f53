/*
 * Models the four ends of one check: nothing newer, a downloadable release, a store-only release,
 * or an error.
 */
package com.dordatro.desktop.core.update

/** The outcome of one update check. */
sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Available(val release: UpdateRelease) : UpdateCheckResult
    data class AvailableInStore(val release: StoreRelease) : UpdateCheckResult
    data class Failed(val error: UpdateError) : UpdateCheckResult
}
