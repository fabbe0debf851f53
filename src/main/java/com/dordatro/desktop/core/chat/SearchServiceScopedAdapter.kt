/*
 * Answers a query across every brain in a scope by running the single-brain search once per brain
 * and folding the outcomes into one scoped outcome. The scoped search first resolves each brain's
 * name, then launches the per-brain searches under a semaphore. It either reports a scoped
 * no-results reason or passes the brains that returned results to merge. Merge interleaves context
 * items and hit versions across brains and admits items until the item or character limit in
 * ChatConfig is reached.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.DocumentPreference
import com.dordatro.desktop.core.search.NoResultsReason
import com.dordatro.desktop.core.search.SearchOutcome
import com.dordatro.desktop.core.search.SearchRequest
import com.dordatro.desktop.core.search.SearchService
import com.dordatro.desktop.core.search.assemble.CitationLabel
import com.dordatro.desktop.core.search.assemble.ContextItem
import com.dordatro.desktop.core.search.evidence.EvidenceItem
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Adapts the single-brain [SearchService] into scoped search: it fans one
 * search out per in-scope brain and merges the per-brain evidence into one
 * labelled package.
 *
 * Fan-out is bounded by [ChatConfig.searchConcurrency] and merging is
 * deterministic: `awaitAll` preserves the input brain order of the `async`
 * results, so the interleaving never depends on completion timing.
 */
class SearchServiceScopedAdapter(
    private val searchService: SearchService,
    private val brainRepository: BrainRepository,
    private val logger: Logger,
    private val config: ChatConfig = ChatConfig.default,
) : ScopedKnowledgeSearch {

    /**
     * Delegates to the full overload with no document preference, so both entry points share one
     * path.
     */
    override suspend fun search(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
    ): ScopedSearchOutcome = search(scope, query, documentIds, null)

    override suspend fun search(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
        preference: DocumentPreference?,
    ): ScopedSearchOutcome {
        // Started before name resolution, so the logged duration covers lookups, every search and
        // the merge.
        val mark = TimeSource.Monotonic.markNow()

        // Resolve each in-scope brain's name up front so a deleted brain fails
        // the turn rather than being skipped.
        val brainNames = resolveBrainNames(scope)

        // Inside coroutineScope, a search that throws cancels its sibling searches and the
        // exception leaves this method, so no partial outcome is returned.
        val perBrain = coroutineScope {
            // At most searchConcurrency searches run at once, and kotlinx Semaphore rejects a
            // permit count below 1.
            val gate = Semaphore(config.searchConcurrency)
            scope.brainIds.map { brainId ->
                async {
                    gate.withPermit {
                        brainId to searchService.search(
                            SearchRequest(
                                brainId = brainId,
                                query = query,
                                documentIds = documentIds,
                                preference = preference,
                            ),
                        )
                    }
                }
            }.awaitAll()
        }

        // Keeps only brains whose outcome is Results, still in scope order.
        val results = perBrain.mapNotNull { (brainId, outcome) ->
            (outcome as? SearchOutcome.Results)?.let { brainId to it }
        }
        if (results.isEmpty()) {
            // The reason is EMPTY_QUERY only when every brain reported an empty query; any other
            // mix gives NO_MATCHING_CONTENT. With an empty scope, `all` over an empty list is
            // true, so the reason is EMPTY_QUERY.
            val reason = if (perBrain.all { (it.second as SearchOutcome.NoResults).reason == NoResultsReason.EMPTY_QUERY }) {
                ScopedNoResultsReason.EMPTY_QUERY
            } else {
                ScopedNoResultsReason.NO_MATCHING_CONTENT
            }
            logger.info(
                "chat_scoped_search_no_results",
                "brainCount" to scope.size,
                "durationMs" to mark.elapsedNow().inWholeMilliseconds,
            )
            return ScopedSearchOutcome.NoResults(query, scope, reason)
        }

        val package_ = merge(results, brainNames)
        logger.info(
            "chat_scoped_search_completed",
            "brainCount" to scope.size,
            "brainsWithResults" to results.size,
            "itemCount" to package_.items.size,
            "characterCount" to package_.characterCount,
            "durationMs" to mark.elapsedNow().inWholeMilliseconds,
        )
        return ScopedSearchOutcome.Results(query, scope, package_)
    }

    /**
     * Looks brains up one at a time and collects every missing id before throwing, so the error
     * names all unavailable brains at once; the LinkedHashMap keeps scope order.
     */
    private suspend fun resolveBrainNames(scope: BrainScope): Map<BrainId, String> {
        val names = LinkedHashMap<BrainId, String>(scope.size)
        val missing = mutableListOf<BrainId>()
        for (brainId in scope.brainIds) {
            val brain = brainRepository.getBrain(brainId)
            if (brain == null) missing += brainId else names[brainId] = brain.name
        }
        if (missing.isNotEmpty()) throw ChatException(ChatError.ScopeBrainUnavailable(missing))
        return names
    }

    /**
     * Interleaves the per-brain evidence round-robin so no high-ranking brain
     * crowds the others out of the bounded package. Labels are assigned only
     * after admission, so the surviving labels are contiguous from 1.
     */
    private fun merge(
        results: List<Pair<BrainId, SearchOutcome.Results>>,
        brainNames: Map<BrainId, String>,
    ): ScopedContextPackage {
        val queues = results.map { (brainId, outcome) ->
            brainId to outcome.context.items
        }
        val merged = ArrayList<Pair<BrainId, ContextItem>>(queues.sumOf { it.second.size })
        var round = 0
        // For example, A's items [a1, a2, a3] and B's [b1] give a1, b1, a2, a3; the loop ends on
        // the first round in which no brain has an item left.
        while (true) {
            var drew = false
            for ((brainId, items) in queues) {
                if (round < items.size) {
                    drew = true
                    merged.add(brainId to items[round])
                }
            }
            if (!drew) break
            round++
        }

        // Each brain's hit versions in rank order, then taken round by round across brains.
        val hits = results.map { (_, outcome) ->
            outcome.hits.sortedBy { it.rank }.map { it.documentVersionId }
        }
        val longest = hits.maxOfOrNull { it.size } ?: 0
        // For example, hits [a1, a2, a3] and [b1] give [a1, b1, a2, a3]. This list is built from
        // all hits rather than only the admitted items, and the same list is attached to every
        // evidence item.
        val kept = (0 until longest).flatMap { index -> hits.mapNotNull { it.getOrNull(index) } }
        // Only a single-brain result carries its agreed lead through.
        val lead = results.singleOrNull()?.second?.agreedLead

        val items = ArrayList<EvidenceItem>(config.maxContextItems)
        var characterCount = 0
        for ((brainId, item) in merged) {
            if (items.size == config.maxContextItems) break
            // An item that would pass maxContextCharacters is skipped, but later shorter items can
            // still fit. With a limit of 1000 and 900 used, a 200-character item is dropped and a
            // following 80-character item is admitted, ending at 980.
            if (characterCount + item.text.length <= config.maxContextCharacters) {
                items += EvidenceItem(
                    CitationLabel(items.size + 1),
                    brainId,
                    brainNames.getValue(brainId),
                    item.text,
                    item.source,
                    item.isPrimaryMatch,
                    item.contributingChunkIds,
                    searchKept = kept,
                    searchLead = lead,
                )
                characterCount += item.text.length
            }
        }
        // characterCount totals the text length of admitted items only.
        return ScopedContextPackage(items, characterCount)
    }
}
