package com.dordatro.desktop

import com.dordatro.desktop.app.composition.LocalLlmComponents
import com.dordatro.desktop.core.ai.local.LocalModelId

/** Maps a local model id to its display name via the local llm components. */
internal class AskViewModelModelNameMapper(
    private val components: LocalLlmComponents,
) : (LocalModelId) -> String {
    /**
     * Implementing the function type lets this be passed wherever an id-to-name lookup is
     * expected.
     */
    override operator fun invoke(id: LocalModelId): String = components.modelName(id.value)
}
