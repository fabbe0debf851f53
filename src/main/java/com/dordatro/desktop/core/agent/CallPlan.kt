/*
 * Splits each requested tool call's preflight outcome into Run, holding the resolved descriptor,
 * arguments and a key, or Refused, holding a code and optional detail; both keep the original
 * call.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.ai.agent.ToolCall

/** The preflight decision for one requested call. */
sealed interface CallPlan {
    val call: ToolCall

    data class Run(
        override val call: ToolCall,
        val descriptor: ToolDescriptor,
        val arguments: ToolArguments,
        val key: String,
    ) : CallPlan

    data class Refused(
        override val call: ToolCall,
        val code: String,
        val detail: String? = null,
    ) : CallPlan
}
