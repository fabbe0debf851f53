package com.dordatro.desktop.core.ai.provider

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Assertion rule for a provider: a [path] plus exactly one of [contains]
 * or [equals].
 */
@Serializable
data class RequireRule(
    val path: String,
    val contains: String? = null,
    val equals: JsonPrimitive? = null,
) {
    /**
     * Collects every problem instead of stopping at the first; an empty list means the rule is
     * valid.
     */
    fun validate(): List<String> = buildList {
        if (path.isBlank()) add("require.path must not be blank")
        // True when both are null or both are set, so either case is rejected.
        if ((contains == null) == (equals == null)) {
            add("require needs exactly one of contains / equals")
        }
    }
}
