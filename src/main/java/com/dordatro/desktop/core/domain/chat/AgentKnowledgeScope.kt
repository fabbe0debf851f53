package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

/** The knowledge scope an agent searches within: one or more brains, or none. */
sealed interface AgentKnowledgeScope {
    val kind: ScopeKind
    /**
     * Null only for NoKnowledgeScope; Brain always returns its scope.
     */
    val brainScope: BrainScope?

    data object NoKnowledgeScope : AgentKnowledgeScope {
        override val kind: ScopeKind
            get() = ScopeKind.NO_KNOWLEDGE_SCOPE
        override val brainScope: BrainScope?
            get() = null
    }

    /** One or more brains, optionally narrowed to a set of documents. */
    data class Brain(
        val scope: BrainScope,
        val documentFilter: List<DocumentId>? = null,
    ) : AgentKnowledgeScope {
        init {
            // A null filter means the whole brain. The constructor rejects an empty or repeating
            // filter instead of repairing it; call of() to normalize raw input, e.g. [a, a, b]
            // becomes [a, b] and [] becomes null.
            documentFilter?.let {
                require(it.isNotEmpty()) { "an empty filter must be null" }
                require(it.distinct().size == it.size) { "document filter must not repeat a document" }
            }
        }

        override val kind: ScopeKind
            get() = ScopeKind.BRAIN
        override val brainScope: BrainScope
            get() = scope
        val brainIds: List<BrainId>
            get() = scope.brainIds
    }

    companion object {
        /** Drops repeated documents; an empty document filter becomes null, the whole-brain scope. */
        fun of(scope: BrainScope, documentFilter: List<DocumentId>? = null): Brain = Brain(
            scope = scope,
            documentFilter = documentFilter?.distinct()?.takeIf { it.isNotEmpty() },
        )
    }
}
