package com.dordatro.desktop.core.agent.tools

/**
 * One schema-validation error at [path]; [allowed] is optional extra detail.
 */
data class ToolArgumentError(
    val code: ToolArgumentErrorCode,
    val path: String,
    val allowed: String? = null,
) {
    // Code and path only; [allowed] is left out of the string form.
    override fun toString(): String = "$code at '$path'"
}
