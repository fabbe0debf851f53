/*
 * Three values an Answer may hold as degraded, null by default.
 */
package com.dordatro.desktop.core.domain.chat

enum class AnswerDegraded {
    NO_PROGRESS,
    LIMIT,
    UNCHECKED,
}
