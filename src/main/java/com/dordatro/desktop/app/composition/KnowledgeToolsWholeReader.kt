/*
 * Forwards each whole-file read to the wrapped KnowledgeTools instance and keeps no state of its
 * own between calls.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeTools
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry

/**
 * [KnowledgeTools.WholeReader] backed by [KnowledgeTools.readWhole]: a thin
 * delegation of the whole-file read.
 */
internal class KnowledgeToolsWholeReader(
    private val tools: KnowledgeTools,
) : KnowledgeTools.WholeReader {
    /**
     * Arguments pass through unchanged and the return type is inferred from readWhole, so the
     * maxBytes limit and any failure behaviour come from readWhole.
     */
    override suspend fun read(entry: SourceManifestEntry, context: RunToolContext, maxBytes: Int) =
        tools.readWhole(entry, context, maxBytes)
}
