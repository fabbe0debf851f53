package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.DirectedSearch
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeSearchTool
import com.dordatro.desktop.core.chat.RetrievalDirective
import com.dordatro.desktop.core.search.evidence.EvidencePack

/**
 * [DirectedSearch] over [KnowledgeSearchTool]: a delegating wrapper, so the
 * search surface stays the one tool while the directed calls become nameable.
 */
internal class KnowledgeSearchDirectedSearch(
    private val tool: KnowledgeSearchTool,
) : DirectedSearch {
    /**
     * Arguments reach the tool unchanged and in order; its envelope, or its exception, comes back
     * as is.
     */
    override suspend fun seed(
        directive: RetrievalDirective,
        query: String,
        context: RunToolContext,
    ): ObservationEnvelope = tool.seed(directive, query, context)

    /**
     * The pack is forwarded without filtering, so admission rules are the tool's alone.
     */
    override suspend fun admit(
        pack: EvidencePack,
        context: RunToolContext,
    ): ObservationEnvelope = tool.admit(pack, context)
}
