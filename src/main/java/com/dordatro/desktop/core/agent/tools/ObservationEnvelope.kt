package com.dordatro.desktop.core.agent.tools

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * What a tool call observed and brought back: its status, small metadata, the content blocks the model
 * reads, and the labels and ids a later call may reference.
 *
 * A `PARTIAL` envelope owes a way forward: a [nextCursor] that continues, or a [cannotContinue] that
 * says why there is none.
 */
data class ObservationEnvelope(
    val callId: String,
    val tool: ToolId,
    val version: Int,
    val status: ObservationStatus,

    /**
     * Small references beside the content. [withFollowed] stamps `followed` and `followedLimited` here,
     * and [droppingAfter] lists the handles it dropped.
     */
    val metadata: JsonObject,

    /** What the model reads into its window for an observation. Empty for a tool that had nothing to bring. */
    val content: List<ContentBlock> = emptyList(),

    /** Labels a later call may still reference. */
    val admittedLabels: List<String> = emptyList(),

    val productAuthorityIds: List<String> = emptyList(),

    val runAuthorityIds: List<String> = emptyList(),

    val warnings: List<String> = emptyList(),

    /** Set when [status] is `PARTIAL`: continue under a new call. */
    val nextCursor: String? = null,

    /** Why there is no way to continue. */
    val cannotContinue: String? = null,

    /** How many blocks [droppingAfter] left out. */
    val omittedBlocks: Int = 0,

    val dating: PassageDating? = null,

    val keptDocuments: List<DocumentVersionId> = emptyList(),

    val leadDocument: DocumentVersionId? = null,
) {
    init {
        // `PARTIAL` owes a way forward: a next cursor that continues, or a stated reason there can't be one.
        require(status != ObservationStatus.PARTIAL || nextCursor != null || cannotContinue != null) {
            "a PARTIAL observation names its continuation or why there is none"
        }
    }

    /** What this carries, weighed against the call's bound. */
    val contentBytes: Int
        get() = content.sumOf { it.text.encodeToByteArray().size }

    companion object {

        /** Stamped by [withFollowed] when the bound kept only part of what the recall pulled in. */
        const val FOLLOWED_LIMITED_KEY: String = "followedLimited"

        /**
         * Stamped into [metadata] by [withFollowed]: how many of the kept labels had their following
         * blocks attached.
         */
        const val FOLLOWED_KEY: String = "followed"

        /**
         * [metadata] key for the passages' source rows, trimmed by [withSourcesOfKeptPassages] and removed
         * by [withoutAddress].
         */
        const val SOURCES_KEY: String = "sources"

        /** [cannotContinue] set by [droppingAfter] when neither a new nor an existing cursor continues. */
        const val CANNOT_CONTINUE_BOUND: String = "OBSERVATION_BOUND"

        /** A `warning` on the envelope when [droppingAfter] dropped blocks. */
        const val WARNING_CAPPED: String = "CONTENT_CAPPED"

        /** [metadata] key under which the handles [droppingAfter] dropped from [content] are listed. */
        const val OMITTED_HANDLES: String = "omittedHandles"

        /** An error envelope, with the code the model is meant to act on. */
        fun error(call: ToolCallRequest, code: String, status: ObservationStatus = ObservationStatus.ERROR): ObservationEnvelope =
            ObservationEnvelope(
                callId = call.callId,
                tool = call.tool,
                version = call.version,
                status = status,
                metadata = buildJsonObject { put("code", JsonPrimitive(code)) },
            )

        /**
         * Keeps blocks in order while their cumulative UTF-8 size stays within [boundBytes]; the first block
         * is always kept, and the first one that doesn't fit ends the observation.
         */
        fun capped(base: ObservationEnvelope, boundBytes: Int, cursorForRest: ((Int) -> String)? = null): ObservationEnvelope {
            var cumulative = 0
            base.content.forEachIndexed { index, block ->
                val size = block.text.encodeToByteArray().size
                // The index check always keeps the first block, even one larger than the bound, so
                // a capped envelope never loses all its content. With a bound of 100 and blocks of
                // 60, 30 and 20 bytes, the running sizes are 60 and 90, then 110 exceeds it, so
                // two blocks stay.
                if (index > 0 && cumulative + size > boundBytes) {
                    return droppingAfter(base, keepBlocks = index, cursorForRest)
                }
                cumulative += size
            }
            // Every block fit, so status and cursor stay as they were.
            return base
        }

        /**
         * Drop everything after the first [keepBlocks] blocks and mark the envelope `PARTIAL`: the dropped
         * handles go to [OMITTED_HANDLES], labels only the dropped blocks carried are no longer admitted, and
         * the continuation is the cursor for the rest, the existing one, or [CANNOT_CONTINUE_BOUND].
         */
        fun droppingAfter(
            base: ObservationEnvelope,
            keepBlocks: Int,
            cursorForRest: ((Int) -> String)? = null,
        ): ObservationEnvelope {
            // Nothing to drop leaves the envelope as it was: not PARTIAL, no warning and no cursor
            // request. A negative keepBlocks makes drop and take throw.
            if (keepBlocks >= base.content.size) return base
            // The cursor is requested only when blocks are actually dropped, with the index of the
            // first dropped block.
            val cursor = cursorForRest?.invoke(keepBlocks)
            val omittedHandles = base.content.drop(keepBlocks).mapNotNull { it.handle }
            val keptLabels = base.content.take(keepBlocks).mapNotNull { it.label }.toSet()
            val droppedLabels = base.content.drop(keepBlocks).mapNotNull { it.label }.toSet()
            // omittedBlocks counts only this drop and replaces the base's count.
            return base.copy(
                status = ObservationStatus.PARTIAL,
                metadata = if (omittedHandles.isEmpty()) {
                    // No dropped block carried a handle, so no empty list is written.
                    base.metadata
                } else {
                    // Map plus replaces any earlier omittedHandles list rather than adding to it.
                    JsonObject(
                        base.metadata +
                            (OMITTED_HANDLES to JsonArray(omittedHandles.map { JsonPrimitive(it) })),
                    )
                },
                content = base.content.take(keepBlocks),
                admittedLabels = base.admittedLabels.filter { it in keptLabels || it !in droppedLabels },
                warnings = base.warnings + WARNING_CAPPED,
                nextCursor = cursor ?: base.nextCursor,
                cannotContinue = if (cursor == null && base.nextCursor == null) {
                    // Without a new or existing cursor, this reason is what lets the PARTIAL copy
                    // pass the init check.
                    CANNOT_CONTINUE_BOUND
                } else {
                    base.cannotContinue
                },
                omittedBlocks = base.content.size - keepBlocks,
            )
        }

        /**
         * Keep only the [SOURCES_KEY] rows whose `handle` is the source of a block still in [content]; the
         * key goes when no row is left.
         */
        fun withSourcesOfKeptPassages(envelope: ObservationEnvelope): ObservationEnvelope {
            val rows = envelope.metadata[SOURCES_KEY] as? JsonArray ?: return envelope
            val kept = envelope.content.mapNotNull { it.source }.toHashSet()
            // Rows that are not objects or have no handle are dropped too.
            val left = rows.filter { row ->
                ((row as? JsonObject)?.get("handle") as? JsonPrimitive)?.content in kept
            }
            // The same instance comes back when no row was removed.
            if (left.size == rows.size) return envelope
            val metadata = if (left.isEmpty()) {
                // The key is removed instead of being left as an empty array.
                envelope.metadata - SOURCES_KEY
            } else {
                envelope.metadata + (SOURCES_KEY to JsonArray(left))
            }
            return envelope.copy(metadata = JsonObject(metadata))
        }

        /** Withdraw the passages' addressing: the [SOURCES_KEY] rows and the address fields on each block. */
        fun withoutAddress(envelope: ObservationEnvelope): ObservationEnvelope =
            envelope.copy(
                metadata = JsonObject(envelope.metadata - SOURCES_KEY),
                content = envelope.content.map { it.copy(source = null, page = null, section = null) },
            )

        /**
         * Hold back the blocks [withFollowed] attached, their labels, and the [FOLLOWED_KEY] and
         * [FOLLOWED_LIMITED_KEY] stamps.
         */
        fun withoutFollowed(envelope: ObservationEnvelope): ObservationEnvelope {
            // Without attached blocks the envelope comes back unchanged, along with any followed
            // or followedLimited stamps already on it.
            if (envelope.content.none { it.follows != null }) return envelope
            // Every label on an attached block is withdrawn, even one a regular block also
            // carries.
            val bodies = envelope.content.filter { it.follows != null }.mapNotNull { it.label }.toSet()
            return envelope.copy(
                metadata = JsonObject(
                    envelope.metadata - FOLLOWED_KEY - FOLLOWED_LIMITED_KEY,
                ),
                content = envelope.content.filter { it.follows == null },
                admittedLabels = envelope.admittedLabels.filterNot { it in bodies },
            )
        }

        /**
         * Attach to the passages this call kept the blocks from [original] that follow them, for as many
         * kept labels, in rank order, as [fits] admits.
         */
        fun withFollowed(
            kept: ObservationEnvelope,
            original: ObservationEnvelope,
            fits: (ObservationEnvelope) -> Boolean,
        ): ObservationEnvelope {
            // Each group keeps the blocks in original's order. A block following a label no kept
            // block carries is never attached.
            val companions = original.content.filter { it.follows != null }.groupBy { it.follows }
            // Rank is the order of kept content. A label repeated on two kept blocks appears twice
            // and gets its companions after each.
            val ranked = kept.content.mapNotNull { it.label }.filter { it in companions }
            // Try the longest prefix of ranked labels first and shrink it until a candidate fits.
            for (n in ranked.indices.reversed()) {
                val chosen = ranked.take(n + 1).toSet()
                val content = kept.content.flatMap { block ->
                    buildList {
                        add(block)
                        // getValue cannot miss, because chosen labels come from ranked, which only
                        // holds keys of companions.
                        block.label?.takeIf { it in chosen }?.let { addAll(companions.getValue(it)) }
                    }
                }
                val followed = content.mapNotNull { it.label }
                // Every label now in content, kept blocks' own labels included, leads the admitted
                // list, followed by earlier admitted labels not already listed.
                val admitted = followed + kept.admittedLabels.filter { it !in followed }
                // With three ranked labels and the first fit at two, this stamps followed 2 and
                // followedLimited true.
                val trial = kept.copy(
                    metadata = JsonObject(
                        kept.metadata +
                            (FOLLOWED_KEY to JsonPrimitive(n + 1)) +
                            if (n + 1 < ranked.size) mapOf(FOLLOWED_LIMITED_KEY to JsonPrimitive(true)) else emptyMap(),
                    ),
                    content = content,
                    admittedLabels = admitted,
                )
                // fits runs once per candidate, at most ranked.size times, and the first that
                // passes wins.
                if (fits(trial)) return trial
            }
            // None fit: the kept envelope goes out as it was, stamped with followed 0 and limited.
            return if (ranked.isEmpty()) kept else kept.copy(
                metadata = JsonObject(
                    kept.metadata +
                        (FOLLOWED_KEY to JsonPrimitive(0)) +
                        (FOLLOWED_LIMITED_KEY to JsonPrimitive(true)),
                ),
            )
        }
    }
}
