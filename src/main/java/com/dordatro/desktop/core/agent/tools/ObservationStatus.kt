/*
 * Declares six observation status constants, plain values with no fields or methods.
 */
package com.dordatro.desktop.core.agent.tools

enum class ObservationStatus {
    OK,
    PARTIAL,
    NOT_FOUND,
    UNAVAILABLE,
    DENIED,
    ERROR,
}
