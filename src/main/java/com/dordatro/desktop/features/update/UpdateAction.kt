/*
 * Each updater command is a singleton data object, so a when over UpdateAction can be exhaustive
 * without an else, and each command prints as its name.
 */
package com.dordatro.desktop.features.update

/** What the user asked of the updater from the banner or the Updates pane. */
sealed interface UpdateAction {
    data object CheckNow : UpdateAction
    data object Install : UpdateAction
    data object Retry : UpdateAction
    data object Later : UpdateAction
    data object Skip : UpdateAction
    data object CancelDownload : UpdateAction
    data object RestartNow : UpdateAction
    data object DismissError : UpdateAction
    data object OpenStore : UpdateAction
}
