package com.dordatro.desktop.core.agent.prompt

/** Whether the user's answer may be sticky, and to what. */
sealed interface RememberRule {
    /** The answer is never recorded; the question is asked afresh every time. */
    data object Never : RememberRule

    /** Record the user's answer **only when it is this one**. */
    data class Choice(val choice: RunPromptChoice) : RememberRule
}
