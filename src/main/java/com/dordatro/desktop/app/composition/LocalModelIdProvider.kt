package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.local.LocalModelId

/**
 * Reports the local model that is ready to serve, or null when no local-LLM stack
 * is loaded or no model is ready.
 */
internal class LocalModelIdProvider(
    private val appDependencies: AppDependencies,
) : suspend () -> LocalModelId?

{ 
    override suspend fun invoke(): LocalModelId?

{
    // Null when the local-LLM components or their manager are absent, or when readyModel returns
    // null.
    return appDependencies.localLlmComponents()?.manager?.readyModel()
}

}
