package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.agent.prompt.RunPrompt
import com.dordatro.desktop.core.agent.prompt.RunPromptKind
import com.dordatro.desktop.ui.Strings

/**
 * Turns a [RunPrompt] into displayable [RunPromptText].
 *
 * The copy for a kind is supplied by a **producer** — one per [RunPromptKind]. A missing
 * producer falls back to the raw kind string with an empty body.
 */
class RunPromptTexts(
    private val byKind: Map<RunPromptKind, () -> RunPromptText>,
) {
    /**
     * The texts for [prompt], including a label for each of its choices. A choice this build
     * has no label for falls back to the choice's raw value rather than rendering as a blank
     * button.
     */
    fun of(prompt: RunPrompt): RunPromptText {
        // An unknown kind still renders: its raw value becomes the title, with an empty body and
        // no labels.
        val base = byKind[prompt.kind]?.invoke() ?: RunPromptText(prompt.kind.code, "", emptyMap())
        // Keys come from the prompt's own choices, so producer labels for choices not offered are
        // dropped, and the map keeps the prompt's choice order.
        val labels = prompt.choices.associateWith { base.labels[it] ?: it.code }
        return base.copy(labels = labels)
    }

    companion object {
        /** The shipped build's copy for each prompt kind. */
        val PRODUCTION: RunPromptTexts =
            RunPromptTexts(
                mapOf(
                    HelpDocsSearchPrompt.KIND to {
                        // Built inside a lambda, so this copy and the body string are produced
                        // again on each call to of, not once when PRODUCTION is created.
                        RunPromptText(
                            title = "Search the Dordatro help docs?",
                            body = Strings.runPromptHelpDocsBody(),
                            labels =
                                mapOf(
                                    HelpDocsSearchPrompt.ALLOW to "Search Help Docs",
                                    HelpDocsSearchPrompt.NOT_NOW to "Not Now",
                                ),
                        )
                    },
                ),
            )
    }
}
