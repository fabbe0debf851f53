package com.dordatro.desktop.ui.components

/**
 * A compact passage quote: the document, its page locator and the label of
 * the action that opens it, with optional context, excerpt and unavailable text.
 */
data class PassageQuote(
    /** The citation's label, shown in its pill. */
    val citationLabel: String,
    /** Document title. */
    val documentLabel: String,
    /** Page locator. */
    val rangeText: String,
    /** Text of the open affordance. */
    val openLabel: String,
    /** Optional context: the Brain the passage comes from. */
    val brainLabel: String? = null,
    /** Optional excerpt text. */
    val excerpt: String? = null,
    /** Optional text shown when the passage is unavailable. */
    val unavailableMessage: String? = null,
)
