package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolAvailability

internal const val NO_SOURCE_SCOPE = "NO_SOURCE_SCOPE"
internal const val SOURCE_REVISION_CHANGED = "SOURCE_REVISION_CHANGED"
internal const val SOURCE_MATERIALIZATION_CHANGED = "SOURCE_MATERIALIZATION_CHANGED"
internal const val HEADING_NOT_FOUND = "HEADING_NOT_FOUND"
internal const val CURSOR_UNKNOWN = "CURSOR_UNKNOWN"
internal const val UNKNOWN_HANDLE = "UNKNOWN_HANDLE"
internal const val SOURCE_UNAVAILABLE = "SOURCE_UNAVAILABLE"

/**
 * Every knowledge tool checks availability here, so all of them switch on or off together; without
 * a knowledge scope the reason is NO_SOURCE_SCOPE.
 */
internal fun knowledgeAvailability(context: RunToolContext): ToolAvailability =
    if (context.hasKnowledgeScope) {
        ToolAvailability.Available
    } else {
        ToolAvailability.Unavailable(NO_SOURCE_SCOPE)
    }
