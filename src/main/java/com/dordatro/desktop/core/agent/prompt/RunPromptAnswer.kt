package com.dordatro.desktop.core.agent.prompt

/** The user's answer to one mid-run prompt — id and choice. */
data class RunPromptAnswer(
    /** The prompt this answers. */
    val promptId: String,
    /** The chosen answer. */
    val choice: RunPromptChoice,
)
