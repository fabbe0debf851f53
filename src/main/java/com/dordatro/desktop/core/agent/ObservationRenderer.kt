package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.PassageDating
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Renders an [ObservationEnvelope] into the JSON string handed back to the model as a tool result.
 *
 * [render] emits the whole observation; [renderMetadataOnly] and [renderCompact] drop the passage
 * content and keep the metadata and labels.
 */
object ObservationRenderer {

    /**
     * Renders [envelope] as the JSON string the model receives as a tool result, marked
     * `compacted: true` when [compacted] is set.
     */
    fun render(envelope: ObservationEnvelope, compacted: Boolean = false): String {
        val body = full(envelope)
        // [full] never emits a `compacted` key, so adding one here cannot clash with a key already
        // in the body.
        val marked = if (compacted) JsonObject(body + ("compacted" to JsonPrimitive(true))) else body
        return WIRE.encodeToString(JsonObject.serializer(), marked)
    }

    /**
     * Renders [envelope] within [boundBytes] by dropping whole blocks from its tail.
     *
     * The bound applies to the rendered string, not only to the content: metadata, labels, warnings
     * and JSON escaping count too. The largest number of kept blocks that fits is found by binary
     * search; [cursorForRest] is passed on when the tail is dropped.
     *
     * When no candidate fits, the result is an ERROR envelope with code `OBSERVATION_BOUND` rather
     * than an empty `data`.
     */
    fun renderBounded(
        envelope: ObservationEnvelope,
        boundBytes: Int,
        cursorForRest: ((Int) -> String)? = null,
    ): BoundedObservation {
        val whole = render(envelope)
        // The bound is in UTF-8 bytes, not characters, so multi-byte text and JSON escapes use it
        // up faster than the string length shows. If the whole rendering fits, it is returned as
        // is.
        if (whole.utf8Bytes() <= boundBytes) return BoundedObservation(envelope, whole)

        var lo = 0
        // The whole rendering is already known not to fit, so keeping every block is never tried.
        // With empty content, hi starts at -1, the loop never runs, and the result is the ERROR
        // envelope.
        var hi = envelope.content.size - 1
        var best: BoundedObservation? = null
        while (lo <= hi) {
            // Both ends stay within the content size, so the midpoint cannot overflow.
            val keep = (lo + hi) / 2
            // The search assumes the rendered size grows with the number of kept blocks. If it did
            // not, a smaller fitting count could be missed.
            val candidate = ObservationEnvelope.droppingAfter(envelope, keep, cursorForRest)
            val rendered = render(candidate)
            if (rendered.utf8Bytes() <= boundBytes) {
                best = BoundedObservation(candidate, rendered)
                // This count fits, so look for a larger one. [best] always holds the largest
                // fitting count tried so far.
                lo = keep + 1
            } else {
                hi = keep - 1
            }
        }
        if (best != null) return best

        // The fallback keeps callId, tool and version so the result can still be matched to its
        // call. Its own size is not measured against the bound.
        val bare = ObservationEnvelope(
            callId = envelope.callId,
            tool = envelope.tool,
            version = envelope.version,
            status = ObservationStatus.ERROR,
            metadata = kotlinx.serialization.json.buildJsonObject { put("code", "OBSERVATION_BOUND") },
        )
        return BoundedObservation(bare, render(bare))
    }

    /** UTF-8 byte length of the rendered string. */
    private fun String.utf8Bytes(): Int = encodeToByteArray().size

    /**
     * Renders [envelope] with its content dropped: tool, status, metadata, labels, warnings, cursor
     * and cannotContinue survive, and a `compacted: true` marker with a note tells the model the
     * text can be re-read through a tool.
     */
    fun renderMetadataOnly(envelope: ObservationEnvelope): String =
        WIRE.encodeToString(
            JsonObject.serializer(),
            kotlinx.serialization.json.buildJsonObject {
                put("tool", envelope.tool.value)
                put("status", envelope.status.name)
                put("meta", envelope.metadata)
                put("labels", JsonArray(envelope.admittedLabels.map(::JsonPrimitive)))
                if (envelope.warnings.isNotEmpty()) {
                    put("warnings", JsonArray(envelope.warnings.map(::JsonPrimitive)))
                }
                envelope.nextCursor?.let { put("cursor", it) }
                envelope.cannotContinue?.let { put("cannotContinue", it) }
                put("compacted", true)
                put(
                    "note",
                    "content dropped from context; re-read through a tool if the text is needed",
                )
            },
        )

    /** Block name for [renderSeed]. */
    const val SEED_BLOCK = "PREPARING_EVIDENCE"

    /** Note leading a [renderWhole] block. */
    const val WHOLE_NOTE =
        "The whole of this source is below, in reading order, placed here by Dordatro before your " +
            "first turn. Its passages are labelled evidence like any passage you read. Nothing more " +
            "of this source can be read, so do not read or search it again. If it does not hold " +
            "all of what was asked (another document the question names, for example), search for " +
            "the rest; say the sources do not cover it only when that finds nothing."

    /** Used instead of [WHOLE_NOTE] when the source's title matches a name in the question. */
    const val WHOLE_TITLED_NOTE =
        "This is the source the question asks about: its title matches the name the question gives. " +
            "Names may appear as placeholders or spelled a little differently in the question and the " +
            "source; treat them as the same. " + WHOLE_NOTE

    /** Block name for [renderPriorEvidence]. */
    const val PRIOR_EVIDENCE_BLOCK = "PRIOR_EVIDENCE"

    /** Renders [envelope] as a prior-evidence block carrying [note] and [previousLabels]. */
    fun renderPriorEvidence(envelope: ObservationEnvelope, note: String, previousLabels: JsonObject): String =
        WIRE.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                mapOf(
                    "block" to JsonPrimitive(PRIOR_EVIDENCE_BLOCK),
                    "note" to JsonPrimitive(note),
                    "previousLabels" to previousLabels,
                ) + full(envelope) + ("note" to JsonPrimitive(note)),
            ),
        )

    /** Renders [envelope] as a seed block, with the addressing removed by [seedAddress]. */
    fun renderSeed(envelope: ObservationEnvelope): String =
        WIRE.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                mapOf("block" to JsonPrimitive(SEED_BLOCK)) +
                    full(seedAddress(envelope)),
            ),
        )

    /** Drops each block's section and the `name` of every row in the `sources` metadata. */
    private fun seedAddress(envelope: ObservationEnvelope): ObservationEnvelope {
        val content = envelope.content.map { block ->
            if (block.section == null) block else block.copy(section = null)
        }
        // When `sources` is missing or not an array, only the sections are stripped and the
        // metadata is left alone.
        val sources = envelope.metadata["sources"] as? JsonArray
            ?: return envelope.copy(content = content)
        val stripped = sources.map { row ->
            if (row !is JsonObject) row else JsonObject(row.toMutableMap().also { it.remove("name") })
        }
        return envelope.copy(
            content = content,
            metadata = JsonObject(envelope.metadata.toMutableMap().also { it["sources"] = JsonArray(stripped) }),
        )
    }

    /**
     * Renders [envelope] as a whole-document block. When [titleMatches] is set, it uses
     * [WHOLE_TITLED_NOTE] and adds a `title_matches_question: true` flag.
     */
    fun renderWhole(envelope: ObservationEnvelope, titleMatches: Boolean = false): String {
        val note = if (titleMatches) WHOLE_TITLED_NOTE else WHOLE_NOTE
        return WIRE.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                mapOf(
                    "block" to JsonPrimitive(WHOLE_BLOCK),
                    "note" to JsonPrimitive(note),
                ) + (if (titleMatches) mapOf("title_matches_question" to JsonPrimitive(true)) else emptyMap()) +
                    full(envelope) + ("note" to JsonPrimitive(note)),
            ),
        )
    }

    /** Block name for [renderWhole]. */
    const val WHOLE_BLOCK = "WHOLE_DOCUMENT"

    /** Renders [envelope] compacted: tool, status, labels and cursor, with [unitsCovered] when given. */
    fun renderCompact(
        envelope: ObservationEnvelope,
        unitsCovered: Int? = null,
    ): String = WIRE.encodeToString(
        JsonObject.serializer(),
        kotlinx.serialization.json.buildJsonObject {
            // Unlike [renderMetadataOnly], this drops meta, warnings and cannotContinue, and adds
            // `units` only when [unitsCovered] is non-null.
            put("tool", envelope.tool.value)
            put("status", envelope.status.name)
            put("compacted", true)
            unitsCovered?.let { put("units", it) }
            put("labels", JsonArray(envelope.admittedLabels.map(::JsonPrimitive)))
            envelope.nextCursor?.let { put("cursor", it) }
            put("note", "content dropped from context; re-read through a tool if the text is needed")
        },
    )

    private fun full(envelope: ObservationEnvelope): JsonObject =
        kotlinx.serialization.json.buildJsonObject {
            put("tool", envelope.tool.value)
            put("status", envelope.status.name)
            put("meta", envelope.metadata)
            envelope.dating?.let { put("dating", it.toJson()) }
            put("labels", JsonArray(envelope.admittedLabels.map(::JsonPrimitive)))
            if (envelope.productAuthorityIds.isNotEmpty()) {
                put("productAuthorityIds", JsonArray(envelope.productAuthorityIds.map(::JsonPrimitive)))
            }
            if (envelope.runAuthorityIds.isNotEmpty()) {
                put("runAuthorityIds", JsonArray(envelope.runAuthorityIds.map(::JsonPrimitive)))
            }
            if (envelope.warnings.isNotEmpty()) {
                put("warnings", JsonArray(envelope.warnings.map(::JsonPrimitive)))
            }
            envelope.nextCursor?.let { put("cursor", it) }
            envelope.cannotContinue?.let { put("cannotContinue", it) }
            // Said only when blocks were actually omitted.
            if (envelope.omittedBlocks > 0) put("omittedBlocks", envelope.omittedBlocks)
            // One shared note is written when at least one block is light, not one note per block.
            if (envelope.content.any { it.light }) {
                put("note", LIGHT_NOTE)
            }
            // Always present, so every full rendering marks its data as untrusted.
            put("untrusted", true)
            put(
                "data",
                kotlinx.serialization.json.buildJsonArray {
                    envelope.content.forEach { block ->
                        add(
                            kotlinx.serialization.json.buildJsonObject {
                                put("kind", block.kind)
                                block.handle?.let { put("handle", it) }
                                block.label?.let { put("label", it) }
                                block.dating?.let { put("dating", it.toJson()) }
                                block.follows?.let { put("follows", it) }
                                // A passage already seen carries no address.
                                if (!block.seen) {
                                    block.source?.let { put("source", it) }
                                    block.page?.let { put("page", it) }
                                    block.section?.let { put("section", it) }
                                }
                                // The order matters: seen wins over light, and light wins over
                                // spans, so each block carries exactly one of seen, light text,
                                // plain text or spans.
                                if (block.seen) {
                                    put("seen", true)
                                } else if (block.light) {
                                    put("light", true)
                                    // A light block with empty text sends no `text` key at all.
                                    if (block.text.isNotEmpty()) put("text", block.text)
                                } else if (block.spans.isEmpty()) {
                                    put("text", block.text)
                                } else {
                                    // With spans, only the spans are sent, not the whole text.
                                    put(
                                        "spans",
                                        JsonArray(
                                            block.spans.map { span ->
                                                kotlinx.serialization.json.buildJsonObject {
                                                    put("handle", span.handle)
                                                    put("text", span.text)
                                                }
                                            },
                                        ),
                                    )
                                }
                            },
                        )
                    }
                },
            )
        }

    const val LIGHT_NOTE =
        "Shortened passages are held by Dordatro. Read the source again if you need their text."

    /**
     * Same wording as the note literals in [renderMetadataOnly] and [renderCompact]; change them
     * together.
     */
    const val COMPACTED_NOTE =
        "content dropped from context; re-read through a tool if the text is needed"

    /** Dating as JSON; `estimated` only when a document date is present. */
    private fun PassageDating.toJson(): JsonObject = kotlinx.serialization.json.buildJsonObject {
        // `documentDate` is always written, as an explicit JSON null when absent, so the key is
        // present in every dating object.
        put("documentDate", documentDate?.let(::JsonPrimitive) ?: kotlinx.serialization.json.JsonNull)
        kind?.let { put("kind", it) }
        if (documentDate != null) put("estimated", estimated)
        // Encoded as a string through its toString(), not as a number or a nested object.
        put("imported", imported.toString())
    }

    private val WIRE = Json { encodeDefaults = false }

}
