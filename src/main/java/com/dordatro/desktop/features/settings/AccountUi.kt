/*
 * Lists the four account sign-in states the settings screen can show.
 */
package com.dordatro.desktop.features.settings

sealed interface AccountUi {
    data object NotConfigured : AccountUi
    data object SignedOut : AccountUi
    data object SigningIn : AccountUi
    data object SignedIn : AccountUi
}
