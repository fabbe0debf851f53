/*
 * Four outcome categories; only Clarification payloads use NEEDS_INPUT.
 */
package com.dordatro.desktop.core.domain.chat

enum class AnswerCategory {
    ANSWERED,
    PARTIAL,
    INSUFFICIENT_EVIDENCE,
    NEEDS_INPUT,
}
