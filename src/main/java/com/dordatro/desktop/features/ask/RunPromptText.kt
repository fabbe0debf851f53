package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.prompt.RunPromptChoice

/**
 * Strings for one [RunPrompt] — the displayed copy plus each button's visible label.
 */
data class RunPromptText(
    val title: String,
    val body: String,
    /**
     * The visible label for each [RunPromptChoice] the prompt offers. [RunPromptTexts.of] drops
     * any choice the engine did not offer; a choice it left unlabelled falls back to its raw
     * value rather than rendering as blank.
     */
    val labels: Map<RunPromptChoice, String>,
)
