/*
 * Enumerates the kinds of validation error that each ToolArgumentError reports.
 */
package com.dordatro.desktop.core.agent.tools

/**
 * Kinds of tool-argument validation errors.
 */
enum class ToolArgumentErrorCode {
    /**
     * The only code whose last path segment logSummary replaces with '?'.
     */
    UNKNOWN_FIELD,
    MISSING_FIELD,
    WRONG_TYPE,
    TOO_LONG,
    TOO_SHORT,
    OUT_OF_RANGE,
    NOT_IN_ENUM,
    TOO_MANY_ITEMS,
    TOO_FEW_ITEMS,
    INVALID_HANDLE,
    NOT_AN_OBJECT,
    TOO_LARGE,
}
