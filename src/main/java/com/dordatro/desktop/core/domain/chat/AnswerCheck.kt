/*
 * Two values for an Answer's optional check, null by default.
 */
package com.dordatro.desktop.core.domain.chat

enum class AnswerCheck {
    CHECKED,
    NOT_CHECKED,
}
