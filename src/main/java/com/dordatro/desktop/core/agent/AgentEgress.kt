package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.pii.EgressSession
import kotlinx.serialization.json.Json

/**
 * The single outbound choke point for agent model requests.
 *
 * Every surface of an outbound request is protected through one [EgressSession], so the same value gets
 * the same label across messages, tool definitions and attached blocks.
 */
class AgentEgress(
    val session: EgressSession,
    private val pseudonymizer: TextPseudonymizer,
    private val fixedInstructions: Set<String> = emptySet(),
) {
    /** Whole card text attached for the next outbound. */
    @Volatile
    private var attachedCard: String? = null

    /** Whole-card body attached for the next outbound. */
    @Volatile
    private var attachedWhole: String? = null

    /** Top-k reorder body attached for the next outbound. */
    @Volatile
    private var attachedTop: String? = null

    /** The tool seed attached for outbound requests; `null` clears it. */
    @Volatile
    private var attachedSeed: String? = null

    /**
     * Each attach call replaces whatever was attached before, so only the latest value is kept.
     * The fields are volatile, so a value set on one thread is seen by other threads.
     */
    fun attachCard(card: String) {
        attachedCard = card
    }

    fun attachWhole(block: String) {
        attachedWhole = block
    }

    fun attachTop(block: String) {
        attachedTop = block
    }

    /**
     * Passing null clears the seed, unlike the other attach calls, which always hold text once
     * set.
     */
    fun attachSeed(seed: String?) {
        attachedSeed = seed
    }

    /**
     * Pseudonymizes [request] for the wire through [session].
     *
     * If the first pass teaches the session new surfaces, the original request is protected once more so
     * that every part of it sees them. [timings] is only passed to the first pass.
     */
    suspend fun outbound(
        request: AgentModelRequest,
        timings: StepTimings? = null,
    ): AgentModelRequest {
        // Counted before the first pass, so any surface the session learns during that pass shows
        // up as growth in the size compared below. Only the first pass gets timings; the repeat
        // passes null.
        val known = session.knownSurfaces().size
        val sent = protectAll(request, timings)
        // The session learned nothing new, so the first pass already used every known surface.
        if (session.knownSurfaces().size <= known) return sent

        // New surfaces were discovered; protect the original request again so earlier parts get them too.
        return protectAll(request, null)
    }

    companion object {
        /** Model-authored argument keys whose values may be restored. */
        private val RESTORABLE_KEYS = setOf("query", "phrase", "terms", "heading", "headingPath")

        /** Argument keys that carry host-issued structure rather than text. */
        private val STRUCTURAL_KEYS = setOf(
            "code", "reference", "labels", "handle", "handles", "cursor", "tool",
            "status", "intent", "retrievalStatus", "resolvedSources", "warnings",
            "authorityId", "id", "key", "category", "hints",
        )

        const val STEP_SYSTEM = "egressSystem"

        const val STEP_USER = "egressUser"

        const val STEP_TOOLS = "egressTools"

        /** Separates the blocks of a joined card text. */
        private const val CARD_SEPARATOR = "\n\n"

        /** The tool seed's tag. */
        private const val SEED_TOOL = "tool"

        /** A dotted tool identifier. */
        private val TOOL_ID = Regex("[a-z_]+(?:\\.[a-z_]+)+")

        /** The envelope keys a tool seed carries. */
        private val SEED_KEYS = setOf(
            "block", "tool", "status", "meta", "dating", "labels", "productAuthorityIds",
            "runAuthorityIds", "warnings", "cursor", "cannotContinue", "omittedBlocks",
            "note", "untrusted", "data",
        )

        /** A card entry's block text and its note. */
        private const val CARD_BLOCK = "block"
        private const val CARD_NOTE = "note"

        private const val CARD_SOURCE = "source"

        private const val CARD_OUTLINE = "outline"

        private const val CARD_HANDLE = "handle"

        /** A `src_` handle. */
        private val SOURCE_HANDLE = Regex("src_\\d{1,6}")

        /** The top-k payload's array of reorder documents. */
        private const val TOP_DOCUMENTS = "documents"

        /** The top-k payload's labels. */
        private const val TOP_LABELS = "labels"

        /** The string fields of a top-k document that hold document text. */
        private val TOP_TEXT_FIELDS = setOf("name", "title", "opening")

        /** An evidence label such as `S5`. */
        private val EVIDENCE_LABEL = Regex("S\\d{1,4}")

        /** A unit handle such as `u_12`. */
        private val UNIT_HANDLE = Regex("u_\\d{1,6}")

        const val DETAIL_REFUSAL_DETAIL_DROPPED = "egressRefusalDetailsDropped"

        private const val DATA = "data"
        private const val META = "meta"
        private const val TEXT = "text"
        private const val SECTION = "section"
        private const val SPANS = "spans"

        private val JSON = Json

        /** The longest string still treated as a structural value. */
        private const val LONGEST_STRUCTURAL_VALUE = 1024

        /** Printable, single-token input of bounded length: the shape of a structural value. */
        private val CODE_SHAPED = Regex("[\\p{Alnum}_.:\\-\\[\\]/+=@#$]{1,$LONGEST_STRUCTURAL_VALUE}")

        /** A label fragment in our syntax that does not yet have a complete suffix. */
        private val LABELS = PiiCategory.entries.map(PiiCategory::name).plus("NAME").joinToString("|")
        /**
         * The lookahead rejects a fragment whose suffix is already complete, meaning six or eight
         * hex digits followed by "]". For example, "[NAME-", "[NAME-ab12" and "[NAME-ab12cd"
         * match, while "[NAME-ab12cd]" and "[NAME-ab12cd34]" do not. Any PiiCategory name, or
         * NAME, may lead.
         */
        private val PARTIAL = Regex("\\[(?:$LABELS)-(?![0-9a-f]{6}(?:[0-9a-f]{2})?])[0-9a-f]{0,8}")
    }
}
