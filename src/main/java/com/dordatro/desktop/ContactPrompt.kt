package com.dordatro.desktop

import com.dordatro.desktop.ui.components.ContactRequest

/**
 * ContactPrompt — bundle of contact-prompt state + callbacks.
 *
 * @param current   Open contact request, or null when no prompt is showing
 * @param request   Open the contact prompt with a specific request
 * @param done      Close the contact prompt
 */
internal class ContactPrompt(
    val current: ContactRequest?,
    val request: (ContactRequest) -> Unit,
    val done: () -> Unit,
)
