/*
 * Builds the evidence pack for a chat question in four steps. It resolves brain names, which fails
 * on any missing brain, then lists the ready documents and narrows them to `restrictTo`. Next it
 * builds a routed query, either from the directive or from the router and reference resolver.
 * Finally the planner produces the pack. One eligible list feeds routing, target filtering and the
 * planning scope, so all three see the same documents.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.evidence.PlanningScope
import com.dordatro.desktop.core.search.evidence.RetrievalPlanner
import com.dordatro.desktop.core.search.intent.IntentRouter
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.intent.ResolvedReference
import com.dordatro.desktop.core.search.intent.RoutedQuery
import com.dordatro.desktop.core.search.intent.ScopeDocumentCatalog
import com.dordatro.desktop.core.search.intent.ScopedDocument
import kotlin.time.TimeSource

/** Default composition. The only side effect is one `logger.info("chat_evidence_completed", …)` per retrieval (no names, paths, question text, quotes, or scores). */
class DefaultEvidenceService(
    references: ReferenceResolver,
    private val router: IntentRouter,
    private val planner: RetrievalPlanner,
    private val catalog: ScopeDocumentCatalog,
    restriction: BrainRepository,
    private val logger: Logger,
) : EvidenceService {
    private val resolver = references
    private val brainRepository = restriction

    override suspend fun retrieve(request: EvidenceRequest): EvidencePack {
        // The logged duration runs from here, so it includes brain lookup, catalog reading,
        // routing and planning.
        val start = TimeSource.Monotonic.markNow()
        // This runs before the catalog read, so an unavailable brain throws before any documents
        // are listed or the planner is called.
        val brainNames = resolveBrainNames(request.scope)
        // A null `restrictTo` keeps every ready document, and an empty set leaves none eligible;
        // for example, restricting to {A} with ready documents A and B leaves only A.
        val eligible = catalog.readyDocuments(request.scope)
            .let { all -> request.restrictTo?.let { ids -> all.filter { it.documentId in ids } } ?: all }
        // When a directive is present, the router and reference resolver are skipped, so
        // `previousCitedDocumentIds` only affects the undirected path.
        val routed = request.directive?.directed(eligible)
            ?: router.route(
                request.question,
                resolver.resolve(request.question, eligible, request.previousCitedDocumentIds),
            )
        // Only directive documents present in the eligible catalog become targets.
        val targets = request.directive?.documentIds?.filter { id -> eligible.any { it.documentId == id } }.orEmpty()
        val planningScope = PlanningScope(request.scope, eligible, brainNames, request.restrictTo, request.preference)

        val pack = planner.plan(request.question, routed, planningScope, targets)

        logger.info(
            "chat_evidence_completed",
            "intent" to pack.intent.name,
            "status" to pack.retrievalStatus.name,
            "brainCount" to request.scope.size,
            "documentCount" to pack.summary.documentCount,
            "itemCount" to pack.items.size,
            "characterCount" to pack.characterCount,
            "warningCount" to pack.extractionWarnings.size,
            "durationMs" to start.elapsedNow().inWholeMilliseconds,
            "directed" to (request.directive != null),
        )
        return pack
    }

    /** Builds the routed query straight from the directive: intent, exact phrase and search terms pass through; the reference comes from the directive's documents among the eligible ones. */
    private fun RetrievalDirective.directed(eligible: List<ScopedDocument>): RoutedQuery {
        // Directive ids that are not eligible are dropped here, just as they are for `targets` in
        // `retrieve`.
        val targets = eligible.filter { it.documentId in documentIds }
        // With exactly one match it becomes the single document and the list is empty; two matches
        // give a null single document and a two-element list; no match gives null and an empty
        // list.
        val resolved = ResolvedReference(
            targets.singleOrNull(),
            targets.takeIf { it.size > 1 }.orEmpty(),
            locator,
            null,
            false,
        )
        return RoutedQuery(intent, resolved, exactPhrase, searchTerms)
    }

    /** Any unavailable brain fails the whole request with one error; there is no partial retrieval. */
    private suspend fun resolveBrainNames(scope: BrainScope): Map<BrainId, String> {
        val missing = ArrayList<BrainId>()
        // A LinkedHashMap keeps the names in scope order.
        val names = LinkedHashMap<BrainId, String>(scope.size)
        for (brainId in scope.brainIds) {
            val brain = brainRepository.getBrain(brainId)
            if (brain != null) names[brainId] = brain.name else missing += brainId
        }
        // Every missing id is collected before throwing, so the error names all unavailable
        // brains, not just the first.
        if (missing.isNotEmpty()) throw ChatException(ChatError.ScopeBrainUnavailable(missing))
        return names
    }
}
