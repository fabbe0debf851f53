/*
 * Holds one fixed instruction string that limits how much answers use bold.
 */
package com.dordatro.desktop.core.chat

object AnswerStyle {
    const val BOLD_RULE: String = "Use bold rarely: at most a few key terms in the whole answer. " +
        "Never bold whole sentences or the start of every list item."
}
