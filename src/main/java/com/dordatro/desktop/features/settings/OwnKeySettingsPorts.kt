package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.ModelListOutcome

/**
 * The connection card's two model-listing capabilities plus a way to open a web page.
 */
class OwnKeySettingsPorts(
    /** Lists the models available to the provider with the given key. */
    val listModels: suspend (AiProvider, String) -> ModelListOutcome,
    /** Lists the models for the provider using its saved key. */
    val listSavedModels: suspend (AiProvider) -> ModelListOutcome,
    val openUrl: (String) -> Unit,
)
