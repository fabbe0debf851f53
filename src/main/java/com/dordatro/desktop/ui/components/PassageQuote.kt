package com.dordatro.desktop.ui.components

/**
 * A compact passage quote: the document, its page locator and the label of
 * the action that opens it, with optional context, excerpt and unavailable text.
 */
data class PassageQuote(
    /** Whole-row accessible label. */
    val label: String,
    /** Document title. */
    val documentName: String,
    /** Page locator. */
    val locator: String,
    /** Text of the open affordance. */
    val openLabel: String,
    /** Optional section context. */
    val context: String? = null,
    /** Optional excerpt text. */
    val excerpt: String? = null,
    /** Optional text shown when the passage is unavailable. */
    val unavailableText: String? = null,
)
