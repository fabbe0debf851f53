/*
 * Closed set of tool-use modes, including forcing one function by name.
 */
package com.dordatro.desktop.core.ai.agent

sealed interface ToolChoice {
    data object Auto : ToolChoice
    data object Required : ToolChoice
    data object None : ToolChoice
    data class Function(val name: String) : ToolChoice
}
