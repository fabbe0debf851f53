package com.dordatro.desktop.core.agent.plan

/**
 * Inputs the validator needs to check a plan against the conversation it was
 * produced for. [literals] are the known references a plan may name, and
 * [promptVersion] is the version of the planner prompt the plan was produced with.
 *
 * [current] answers whether a stored handle still refers to a live, current item.
 * It defaults to "yes for any handle".
 */
class PlanValidationInput(
    val arguments: String,
    val digest: ConversationDigest,
    val literals: List<String>,
    val promptVersion: Int,
    val current: (String) -> Boolean = { true },
)
