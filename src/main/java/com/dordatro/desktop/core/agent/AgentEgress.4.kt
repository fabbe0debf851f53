package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.pii.EgressSession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentEgress(
    private val session: EgressSession,
) {

    @Volatile
    private var attachedCard: String? = null

    @Volatile
    private var attachedWhole: String? = null

    @Volatile
    private var attachedTop: String? = null

    /**
     * Protects the question and the seed passages sent with it, together with the attached top,
     * whole and card blocks. Returns null when the seed holds a seed block or when one of the
     * attached blocks cannot be protected.
     */
    private suspend fun protectQuestionAndSeed(question: String, seed: String, path: String): String? {
        var pending = seed

        // Removes the attached block from the end of the pending seed and returns it, or null
        // when there is no such block on the seed.
        fun takeLast(block: String?): String? {
            if (block == null || !pending.endsWith(block)) return null
            // Dropping the separator lets the next block be found by endsWith, and keeps split
            // from yielding an empty trailing passage.
            pending = pending.dropLast(block.length).removeSuffix("\n\n")
            return block
        }

        // Order matters: top sits last on the seed, then whole, then card, so each block must be
        // stripped before the one in front of it, or its endsWith check fails.
        val top = takeLast(attachedTop)
        val whole = takeLast(attachedWhole)
        val card = takeLast(attachedCard)
        // split on an empty string would give one empty passage, so an empty pending text yields
        // no passages at all.
        val passages = if (pending.isEmpty()) emptyList() else pending.split("\n\n")
        if (passages.any { isSeedBlock(it) }) return null
        val sentQuestion = protect(question, path)
        val pieces = ArrayList<String>()
        pieces += passages.mapIndexed { i, block -> protectObservation(block, "$path.seed[$i]") }
        // An attached block that cannot be protected makes the whole seed unshippable.
        if (whole != null) pieces += protectWhole(whole, path) ?: return null
        if (card != null) pieces += protectCard(card, path) ?: return null
        if (top != null) pieces += protectCard(top, path) ?: return null
        val sentSeed = pieces.joinToString("\n\n")
        // Set only after every attached block is protected; an earlier null return leaves the
        // session untouched.
        session.attachedSeed = sentSeed
        // Credits each tool named by a seed passage.
        val tools = passages.mapNotNull { seedToolName(it) }
        // A tool named by several passages is credited once.
        val crediting = tools.map { "tool" to it }.toSet()
        // Notes go only beside the attached block they describe.
        val notes = listOfNotNull(
            ("note" to "Navigation only, written by Quillbase from this document's stored summary and outline. It is not evidence and cannot be cited. Read the source to quote or cite it. If it does not hold all of what was asked (another document the question names, for example), search or read for the rest; say the sources do not cover it only when that finds nothing.").takeIf { card != null },
            ("note" to "Navigation only, written by Quillbase: the documents the best passages come from, best first, with the labels of their passages above. It is not evidence and cannot be cited. \"title_matches_question\": true marks a document whose title holds a capitalised word of the question that the other titles do not, though the title may be hidden. When the question names one of these documents, or the passages above do not answer it, read that source.").takeIf { top != null },
        )
        session.attachedAppTexts = crediting + notes
        return sentQuestion + "\n\n" + sentSeed
    }

    /**
     * The tool id in one seed block's `"tool"` field, or null when the block has no string id
     * matching [TOOL_ID].
     */
    private fun seedToolName(block: String): String? =
        JSON.parseToJsonElement(block)
            .let { it as? JsonObject }
            ?.get("tool")
            ?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString && TOOL_ID.matches(it.content) }
            ?.content

    private companion object {
        private val JSON = Json
        /**
         * Ids of one or more letters, digits, '_', '.' or '-'; "web.search-2" matches, "a b" does
         * not.
         */
        private val TOOL_ID = Regex("[A-Za-z0-9_.-]+")
    }
}
