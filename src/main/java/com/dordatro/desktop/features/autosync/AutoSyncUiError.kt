/*
 * Closed set of auto-sync screen errors, each a stateless singleton object.
 */
package com.dordatro.desktop.features.autosync

sealed interface AutoSyncUiError {
    data object NotAFolder : AutoSyncUiError
    data object AlreadyLinked : AutoSyncUiError
    data object InsideLinked : AutoSyncUiError
    data object OperationFailed : AutoSyncUiError
}
