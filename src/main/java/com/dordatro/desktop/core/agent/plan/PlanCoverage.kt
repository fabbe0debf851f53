package com.dordatro.desktop.core.agent.plan

/** How much evidence a request needs. */
enum class PlanCoverage { FOCUSED, WHOLE_REGION, EXHAUSTIVE, UNCERTAIN }
