package com.dordatro.desktop.core.agent.tools.product

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.product.RuntimeFactInputs

/**
 * Supplies the runtime fact inputs for a tool run, read at call time.
 */
interface RuntimeFactInputsSource {

    /** The current runtime fact inputs, or null when none are available. */
    suspend fun current(context: RunToolContext): RuntimeFactInputs
}
