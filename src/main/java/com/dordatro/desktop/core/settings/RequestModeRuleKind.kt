package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Kind of a saved request-mode rule. Serialized by enum name.
 */
@Serializable
enum class RequestModeRuleKind {
    /**
     * Names are what gets stored, so renaming a constant breaks decoding of saved rules.
     */
    DEEP_SOURCE,
    POTENTIAL_DEEP,
}
