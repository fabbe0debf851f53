/*
 * Declares two suspending operations that each return an ObservationEnvelope inside a
 * RunToolContext: seed starts from a directive and query string, while admit takes an EvidencePack
 * that has already been built.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.chat.RetrievalDirective
import com.dordatro.desktop.core.search.evidence.EvidencePack

interface DirectedSearch {
    suspend fun seed(
        directive: RetrievalDirective,
        query: String,
        context: RunToolContext,
    ): ObservationEnvelope

    suspend fun admit(
        pack: EvidencePack,
        context: RunToolContext,
    ): ObservationEnvelope
}
