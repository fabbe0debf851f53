package com.dordatro.desktop.core.agent.finalize

/**
 * Mutable typed state carried across final-answer attempts; holds the current presentation draft, if any.
 */
class PresentationState {
    /**
     * Null means no draft yet; a later attempt may replace it.
     */
    var draft: PresentationDraft? = null
}
