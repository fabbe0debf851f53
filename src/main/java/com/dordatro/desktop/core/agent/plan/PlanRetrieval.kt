package com.dordatro.desktop.core.agent.plan

/** The closed retrieval-mode set. */
enum class PlanRetrieval { AGENT, REUSE_PRIOR, TARGETED, FULL }
