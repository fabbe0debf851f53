package com.dordatro.desktop.features.firstrun

/** User intents the screen forwards to the ViewModel. */
sealed interface AssetSetupAction {
    /** (Re)start the install. */
    data object Retry : AssetSetupAction
    /** Quitting was asked for and awaits confirmation. */
    data object QuitRequested : AssetSetupAction
    /**
     * Quitting was declined at confirmation, so the setup screen stays open.
     */
    data object QuitDismissed : AssetSetupAction
    /** Quit the app from the screen. */
    data object Quit : AssetSetupAction
    /** Keep what is already installed and finish. */
    data object ContinueWithout : AssetSetupAction
}
