package com.dordatro.desktop.core.agent.prompt

/**
 * Sticky, per-kind answers to recurring prompts.
 *
 * A remembered choice is returned as recorded; whether it is still among the
 * current [RunPrompt.choices] is the caller's check.
 */
interface RememberedPromptChoices {
    /**
     * The remembered choice for a kind — raw, as recorded; validity against the
     * current choices is the prompt's decision, not the store's.
     */
    suspend fun get(kind: RunPromptKind): RunPromptChoice?

    suspend fun set(kind: RunPromptKind, choice: RunPromptChoice)

    companion object {
        /** Stores nothing; every kind asks, every run. */
        val NONE: RememberedPromptChoices = object : RememberedPromptChoices {
            override suspend fun get(kind: RunPromptKind): RunPromptChoice? = null

            override suspend fun set(kind: RunPromptKind, choice: RunPromptChoice) = Unit
        }
    }
}
