/*
 * Adapter that lets callers invoke the provider model lister directly as a function.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.provider.ProviderModelLister

/** Lists the selected provider's models using the caller-supplied key. */
internal class OwnKeyModelLister(private val lister: ProviderModelLister) {
    suspend operator fun invoke(
        provider: AiProvider,
        key: String,
    ): ModelListOutcome {
        // The outcome is passed through unchanged, with no caching or key checks here.
        return lister.list(provider, key)
    }
}
