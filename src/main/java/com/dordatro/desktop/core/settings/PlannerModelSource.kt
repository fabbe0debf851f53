/*
 * Lists the three choices each PlannerModelConfig field takes, serialized by constant name.
 */
package com.dordatro.desktop.core.settings

enum class PlannerModelSource { PLANNER_ALIAS, RUN_MODEL, NONE }
