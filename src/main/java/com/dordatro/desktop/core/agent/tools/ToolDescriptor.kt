package com.dordatro.desktop.core.agent.tools

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject

/**
 * Everything the runtime needs to know about a tool in one object: the schema the model sees, the
 * policy facts, and the executor that maps a typed request plus a context to an observation.
 *
 * [availability] is evaluated against a run's context.
 */
data class ToolDescriptor(
    val id: ToolId,
    val version: Int,
    val userFacingName: String,
    val description: String,
    val inputSchema: ToolSchema.Obj,
    val tags: Set<String>,
    val policy: ToolPolicy,
    /** True only for control tools, which live in the agent namespace. */
    val control: Boolean = false,
    /** Per-invocation deadline. */
    val timeout: Duration = 30.toDuration(DurationUnit.SECONDS),
    /** Per-invocation output byte bound. */
    val outputBoundBytes: Int = DEFAULT_OUTPUT_BOUND,
    /** Per-invocation argument byte ceiling. */
    val maxArgumentBytes: Int = 8192,
    /** Whether the argument object is restorable. */
    val restoresArguments: Boolean = true,
    /** Availability of the tool for a run's context. */
    val availability: (RunToolContext) -> ToolAvailability,
    val executor: ToolExecutor,
) {
    /**
     * Construction throws IllegalArgumentException on any failed check, so every existing
     * descriptor has version at least 1, a non-blank description, and control true exactly when
     * the namespace is "agent".
     */
    init {
        require(version >= 1) { "tool versions start at 1" }
        // A description of only whitespace fails as well.
        require(description.isNotBlank()) { "a tool describes itself" }
        // The agent namespace is reserved for control tools.
        require((id.namespace == "agent") == control) {
            "control tools live in the agent namespace"
        }
    }

    /** The input schema as a JSON parameters object. */
    fun wireParameters(): JsonObject = inputSchema.toJson()

    companion object {
        // 24_576 bytes is 24 × 1024, i.e. 24 KiB.
        const val DEFAULT_OUTPUT_BOUND = 24_576
    }
}
