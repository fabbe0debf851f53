/*
 * Four risk categories for tools, from read-only to destructive actions.
 */
package com.dordatro.desktop.core.agent.tools

enum class ToolRisk { READ_ONLY, REVERSIBLE_WRITE, EXTERNAL_SIDE_EFFECT, DESTRUCTIVE }
