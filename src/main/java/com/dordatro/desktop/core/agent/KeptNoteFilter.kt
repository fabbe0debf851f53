/*
 * Predicate answering true for texts the progress notes report as kept.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.ProgressNotes

private class KeptNoteFilter(private val notes: ProgressNotes) : (String) -> Boolean {
    override fun invoke(text: String) = notes.isKept(text)
}
