package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolId

/**
 * A tool call that has been started.
 */
class StartedCall internal constructor(
    val key: String,
    val tool: ToolId,
    val arguments: ToolArguments,
) {
    /**
     * The key and arguments are left out of the string form.
     */
    override fun toString(): String = "StartedCall(tool=$tool)"
}
