package com.dordatro.desktop.core.agent.prompt

/**
 * Asks the user one question mid-run and returns the answer. [NONE] is for where there is no
 * one to ask and answers with the prompt's [RunPrompt.dismissed] choice.
 */
interface RunPrompts {
    suspend fun ask(prompt: RunPrompt): RunPromptChoice

    companion object {
        /** Answers with the prompt's dismissed choice — no one is there to ask. */
        val NONE: RunPrompts = object : RunPrompts {
            // This never waits. It is valid for any prompt, because RunPrompt's init ensures the
            // dismissed choice is one of the choices.
            override suspend fun ask(prompt: RunPrompt): RunPromptChoice = prompt.dismissed
        }
    }
}
