/*
 * Five plain enum constants with no fields or behaviour of their own.
 */
package com.dordatro.desktop.core.agent

enum class EgressRejection {
    ALIAS_SHAPED_LITERAL,
    UNKNOWN_ALIAS,
    PARTIAL_ALIAS,
    RESTORED_OUT_OF_BOUNDS,
    STRUCTURAL_PII,
}
