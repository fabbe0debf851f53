/*
 * Passes a run key to the binder's knownServerRun lookup; the result may be null.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder

internal class HelpDocsSearch(private val runs: ManagedRunBinder) {
    suspend operator fun invoke(runKey: String): String? = runs.knownServerRun(runKey)
}
