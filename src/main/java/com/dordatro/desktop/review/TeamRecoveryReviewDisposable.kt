package com.dordatro.desktop.review

import androidx.compose.runtime.DisposableEffectResult

// Closes the recovery review host when the effect leaves the composition.
class TeamRecoveryReviewDisposable(
    private val host: TeamRecoveryReviewHost,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or its keys change, so the host is
     * closed each time.
     */
    override fun dispose() {
        host.close()
    }
}
