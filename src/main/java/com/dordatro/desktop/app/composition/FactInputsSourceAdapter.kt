package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.product.RuntimeFactInputsSource
import com.dordatro.desktop.core.product.RuntimeFactInputs

/**
 * Bridges [factInputs] to the [RuntimeFactInputsSource] port. The inputs are
 * produced fresh on every call (not cached); the tool context is not consulted.
 */
internal class FactInputsSourceAdapter(
    private val factInputs: suspend () -> RuntimeFactInputs,
) : RuntimeFactInputsSource {
    /**
     * Any exception from factInputs reaches the caller unchanged; no fallback or last-known value
     * is kept here.
     */
    override suspend fun current(context: RunToolContext): RuntimeFactInputs =
        factInputs()
}
