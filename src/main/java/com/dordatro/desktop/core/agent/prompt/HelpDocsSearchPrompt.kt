package com.dordatro.desktop.core.agent.prompt

/**
 * Consent to search the app's help documentation. An "allow" is remembered;
 * "not now" is the dismissal.
 */
object HelpDocsSearchPrompt {
    val ALLOW = RunPromptChoice("allow")
    val NOT_NOW = RunPromptChoice("not_now")

    val KIND = RunPromptKind("help_docs_search")

    /** What every asker receives here. */
    val PROMPT = RunPrompt(
        kind = KIND,
        choices = listOf(ALLOW, NOT_NOW),
        dismissed = NOT_NOW,
        remember = RememberRule.Choice(ALLOW),
    )
}
