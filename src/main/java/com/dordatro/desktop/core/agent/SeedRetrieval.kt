package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.settings.AgentContextConfig
import com.dordatro.desktop.core.settings.LiteralSeedInThread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pre-loop seed retrieval: the loop runs one knowledge search itself, before turn one, and
 * renders its passages as a seed block.
 *
 * Seed is best-effort: every outcome that cannot name a passage — mode without evidence
 * authority, no scope, a clarifying request, no hits, or a failed call — degrades to
 * [SeedOutcome.Skipped] and the loop runs exactly as it does without a seed.
 *
 * The rendered block is bounded by [AgentContextConfig.seedSpans] and
 * [AgentContextConfig.seedBytes].
 */
class SeedRetrieval(
    private val search: ToolDescriptor?,
    private val config: AgentContextConfig,
    /**
     * Whether a literal seed may run while a thread continues.  Default
     * [LiteralSeedInThread.ALWAYS].
     */
    private val literalSeedInThread: LiteralSeedInThread = LiteralSeedInThread.ALWAYS,
) {
    suspend fun seed(
        request: ResolvedCurrentRequest,
        mode: RequestMode,
        context: RunToolContext,
        /**
         * Whether the request continues a thread.  Inside a thread an omitted fragment skips
         * the seed, and [literalSeedInThread] decides the rest.
         */
        inThread: Boolean = false,
        /**
         * Whether the request carries an anaphor.  Ignored outside [inThread] and under the
         * `ALWAYS` policy.
         */
        anaphor: Boolean = false,
        /** Whether the request is an omitted fragment; skips the seed inside a thread. */
        omittedFragment: Boolean = false,
        /** Sources to restrict the search to; none means no restriction. */
        sources: List<String> = emptyList(),
        /** Optional hit limit passed to the search. */
        maxHits: Int? = null,
    ): SeedOutcome {
        // Checks run in this order, so when several apply only the first reason is reported. A
        // mode without seed evidence wins over everything else.
        val skip = when {
            !mode.allowsSeedEvidence -> SeedSkipReason.MODE
            !context.hasKnowledgeScope -> SeedSkipReason.NO_SCOPE
            request.needsClarification -> SeedSkipReason.NEEDS_CLARIFICATION
            // This is tested before the thread policy, so an omitted fragment skips the seed even
            // under ALWAYS.
            inThread && omittedFragment -> SeedSkipReason.OMITTED_FRAGMENT
            inThread -> threadSkip(anaphor)
            else -> null
        }
        if (skip != null) return SeedOutcome.Skipped(skip)
        // With no search descriptor there is no tool to call, and that is reported the same way as
        // a failed call.
        val descriptor = search ?: return SeedOutcome.Skipped(SeedSkipReason.TOOL_FAILED)
        val arguments = ToolArguments.of(
            descriptor.inputSchema,
            buildJsonObject {
                put("query", request.message)
                if (sources.isNotEmpty()) put("sources", JsonArray(sources.map { JsonPrimitive(it) }))
                maxHits?.let { put("maxHits", it) }
            },
        )
        val call = ToolCallRequest(SEED_CALL_ID, descriptor.id, descriptor.version, arguments, null)
        val result = descriptor.executor.execute(call, context)
        // Only ERROR and UNAVAILABLE count as failure. Any other status goes on and can still end
        // as NO_PASSAGES.
        if (result.status == ObservationStatus.ERROR || result.status == ObservationStatus.UNAVAILABLE) {
            return SeedOutcome.Skipped(SeedSkipReason.TOOL_FAILED)
        }
        // Followed content is stripped first so the span and byte caps rank passages alone. It is
        // re-attached below from the untouched result.
        val readOnly = ObservationEnvelope.withoutFollowed(result)
        val passages = readOnly.content.filter { it.kind == PASSAGE_KIND }
        if (passages.isEmpty()) return SeedOutcome.Skipped(SeedSkipReason.NO_PASSAGES)
        val passageEnvelope = readOnly.copy(content = passages.take(config.seedSpans))
        val bounded = ObservationEnvelope.capped(passageEnvelope, config.seedBytes).let {
            // The labels are cut to the passages that survived the byte cap, so each kept passage
            // keeps one label in order.
            it.copy(admittedLabels = readOnly.admittedLabels.take(it.content.size))
        }
        // Followed content is added only while the whole render stays within seedBytes, so it can
        // never push out a ranked passage.
        val followed = withFollowed(bounded, result, config.seedBytes)
        val recorded = ObservationEnvelope.withoutAddress(followed)
        val block = ObservationRenderer.renderSeed(recorded)
        return SeedOutcome.Seeded(
            SeedBlock(
                text = block,
                labels = recorded.admittedLabels,
                bytes = block.encodeToByteArray().size,
                truncated = recorded.content.size < result.content.size,
                results = listOf(recorded),
            ),
        )
    }

    /**
     * Runs each distinct directed query through [search] and merges the results into one
     * seed block sharing the seed's render, dedupe, and span/byte bounds.
     */
    suspend fun seedDirected(
        queries: List<DirectedQuery>,
        request: ResolvedCurrentRequest,
        mode: RequestMode,
        context: RunToolContext,
        search: DirectedSearch,
    ): SeedOutcome {
        val skip = when {
            !mode.allowsSeedEvidence -> SeedSkipReason.MODE
            !context.hasKnowledgeScope -> SeedSkipReason.NO_SCOPE
            request.needsClarification -> SeedSkipReason.NEEDS_CLARIFICATION
            else -> null
        }
        if (skip != null) return SeedOutcome.Skipped(skip)
        val result = DirectedSeed()
        // Duplicate queries are run once, and failures are counted against the distinct count.
        val queries = queries.distinct()
        var failures = 0
        queries.forEach { query ->
            val outcome = search.seed(query.directive, query.query, context)
            if (outcome.status == ObservationStatus.ERROR || outcome.status == ObservationStatus.UNAVAILABLE) {
                failures++
                return@forEach
            }
            result.add(outcome)
        }
        return when {
            result.blocks.isNotEmpty() -> SeedOutcome.Seeded(result.block())
            // An empty query list also lands here, since zero failures equals zero queries.
            failures == queries.size -> SeedOutcome.Skipped(SeedSkipReason.TOOL_FAILED)
            else -> SeedOutcome.Skipped(SeedSkipReason.NO_PASSAGES)
        }
    }

    suspend fun seedFromPack(
        pack: EvidencePack,
        context: RunToolContext,
        search: DirectedSearch,
    ): SeedOutcome {
        // The pack's outcome goes through the same dedupe and span/byte bounds as a directed
        // search.
        val outcome = search.admit(pack, context)
        val result = DirectedSeed().apply { add(outcome) }
        return if (result.blocks.isEmpty()) {
            SeedOutcome.Skipped(SeedSkipReason.NO_PASSAGES)
        } else {
            SeedOutcome.Seeded(result.block())
        }
    }

    /**
     * Builds a seed block from already observed envelopes, keeping only those with status OK;
     * null when no block is admitted.
     */
    fun seedFromEnvelopes(envelopes: List<ObservationEnvelope>): SeedBlock? {
        val result = DirectedSeed()
        envelopes.filter { it.status == ObservationStatus.OK }.forEach { result.add(it) }
        return if (result.blocks.isEmpty()) null else result.block()
    }

    /**
     * One synthetic block across every directive: the same span and byte bounds a single seed
     * gets, so widening more directives can never widen what enters the prompt.
     */
    private inner class DirectedSeed {
        val blocks = ArrayList<String>()
        private val results = ArrayList<ObservationEnvelope>()
        private val labels = ArrayList<String>()
        private var ranked = 0
        private var followedBytes = 0
        private var bytes = 0
        private var truncated = false

        fun add(outcome: ObservationEnvelope) {
            val recheckedOutcome = ObservationEnvelope.withoutFollowed(outcome)
            val directedPassages = recheckedOutcome.content
                .zip(recheckedOutcome.admittedLabels.padTo(recheckedOutcome.content.size))
                .filter { (block, label) -> block.kind == PASSAGE_KIND && label != null && label !in labels }
            val spanRoom = config.seedSpans - ranked
            // Truncation is recorded only when passages were actually turned away, not when this
            // outcome had none.
            if (directedPassages.isEmpty() || spanRoom <= 0 || bytes >= config.seedBytes) {
                truncated = truncated || directedPassages.isNotEmpty()
                return
            }
            // The byte cap gets only what earlier directives left. For example, with seedBytes
            // 1000 and 600 already used, the cap is 400.
            val cappedResult = ObservationEnvelope.capped(
                recheckedOutcome.copy(content = directedPassages.take(spanRoom).map { (block, _) -> block }),
                config.seedBytes - bytes,
            )
            val cappedLabels = directedPassages.take(cappedResult.content.size).mapNotNull { (_, label) -> label }
            val capped = cappedResult.copy(admittedLabels = cappedLabels)
            truncated = truncated || capped.content.size < directedPassages.size
            // Nothing fit within the byte budget. The truncation flag was already set above, and
            // no counters change.
            if (capped.content.isEmpty()) return
            ranked += capped.content.size
            // This budget subtracts both ranked and followed bytes already spent. For example,
            // 1000 − 600 − 150 leaves 250 for this render.
            val withFetch = withFollowed(capped, outcome, config.seedBytes - bytes - followedBytes)
            val recordedResult = ObservationEnvelope.withoutAddress(withFetch)
            val rendered = ObservationRenderer.renderSeed(recordedResult)
            blocks += rendered
            results += recordedResult
            labels += recordedResult.admittedLabels
            // Only the passage-only render counts toward bytes. The followed part goes to
            // followedBytes, so the passage budget above ignores it.
            val rankedBytes = ObservationRenderer.renderSeed(
                ObservationEnvelope.withoutAddress(ObservationEnvelope.withoutFollowed(recordedResult)),
            ).encodeToByteArray().size
            bytes += rankedBytes
            followedBytes += ObservationRenderer.renderSeed(
                ObservationEnvelope.withoutAddress(recordedResult),
            ).encodeToByteArray().size - rankedBytes
        }

        /**
         * The reported byte count covers ranked passages only. It excludes followed content and
         * the "\n\n" separators.
         */
        fun block(): SeedBlock = SeedBlock(blocks.joinToString("\n\n"), labels.toList(), bytes, truncated, results.toList())
    }

    /**
     * Attaches the followed content of [original] to [kept] only while the rendered seed stays
     * within [maxBytes]; returns [kept] unchanged when nothing in [original] is followed.
     */
    private fun withFollowed(
        kept: ObservationEnvelope,
        original: ObservationEnvelope,
        maxBytes: Int,
    ): ObservationEnvelope {
        // When nothing follows, this skips the extra renders that the size check would cost.
        if (original.content.none { it.follows != null }) return kept
        return ObservationEnvelope.withFollowed(kept, original) { candidate ->
            ObservationRenderer.renderSeed(candidate).encodeToByteArray().size <= maxBytes
        }
    }

    private fun threadSkip(anaphor: Boolean): SeedSkipReason? = when (literalSeedInThread) {
        LiteralSeedInThread.ALWAYS -> null
        LiteralSeedInThread.UNLESS_ANAPHOR -> if (anaphor) SeedSkipReason.THREAD_ANAPHOR else null
        LiteralSeedInThread.NEVER -> SeedSkipReason.THREAD_LITERAL_OFF
    }

    // Pads the list with nulls up to [size] so it can be zipped with the content.
    private fun List<String>.padTo(size: Int): List<String?> =
        this + List((size - this.size).coerceAtLeast(0)) { null }

    companion object {
        const val SEED_CALL_ID = "seed"
        const val PASSAGE_KIND = "passage"
    }
}
