/*
 * Availability check for the read-source tool; it hands the run's tool context to the shared
 * knowledgeAvailability function and returns its answer.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolAvailability

internal object KnowledgeToolsReadSourceAvailability : (RunToolContext) -> ToolAvailability {
    override fun invoke(context: RunToolContext): ToolAvailability = knowledgeAvailability(context)
}
