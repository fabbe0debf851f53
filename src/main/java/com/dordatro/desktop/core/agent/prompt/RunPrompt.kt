package com.dordatro.desktop.core.agent.prompt

/**
 * A question the assistant puts to the user *mid-run*: a point the work cannot honestly guess,
 * such as which folder to write a report into. The agent asks through this and waits for the
 * answer. It is a question, not an approval.
 */
data class RunPrompt(
    /** What the question is about. */
    val kind: RunPromptKind,
    /** The offered answers, every one distinct; two to three of them. */
    val choices: List<RunPromptChoice>,
    /** The answer when none is given; always one of [choices]. */
    val dismissed: RunPromptChoice,
    /** Whether the user may ask to have a choice remembered. */
    val remember: RememberRule,
) {
    init {
        // One choice or four are rejected; a question needs at least two answers to choose
        // between.
        require(choices.size in MIN_CHOICES..MAX_CHOICES) { "a run prompt offers two or three choices" }
        // Choices compare by code, so two choices with the same code count as a duplicate.
        require(choices.toSet().size == choices.size) { "run-prompt choices are distinct" }
        require(dismissed in choices) { "the dismissed choice is one of the choices" }
        // Only a Choice rule names an answer; any other rule yields null and passes.
        val remembered = (remember as? RememberRule.Choice)?.choice
        require(remembered == null || remembered in choices) { "the remembered choice is one of the choices" }
    }

    companion object {
        /** Fewest choices a prompt offers; below two there is no question. */
        const val MIN_CHOICES: Int = 2

        /** Most choices a prompt offers. */
        const val MAX_CHOICES: Int = 3
    }
}
