package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ResolvedCurrentRequest
import com.dordatro.desktop.core.agent.ledger.SupportResolution
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the JSON prompts sent to the verifier: a shared part (request, proposed status
 * and draft) that every batch repeats, plus the details and source excerpts of the
 * batch's items. Also reports the byte cost of the shared part and of each item.
 */
class VerificationPackage(
    private val finish: ValidatedFinish,
    private val request: ResolvedCurrentRequest,
    items: List<VerificationItem>,
) {
    /**
     * The shared part is built once, with an index entry for every item. render replaces that
     * index with the batch's own, so sharedBytes is measured with the full index rather than a
     * single batch's.
     */
    private val shared: JsonObject = shared(indexOf(items))
    /**
     * The size is the UTF-8 byte length of the serialized shared object plus ENVELOPE_SLACK (64
     * bytes) for the surrounding envelope.
     */
    val sharedBytes = shared.toString().encodeToByteArray().size + ENVELOPE_SLACK

    /**
     * Returns the byte cost of one item: a fixed part for its detail object, and a separate cost
     * for each excerpt keyed by handle. A caller can then count an excerpt that several items
     * share only once.
     */
    fun cost(item: VerificationItem): ItemCost {
        val fixed = detail(item).toString().encodeToByteArray().size + ITEM_SLACK
        // Each excerpt is measured as its quoted, escaped JSON string, so escapes count. For
        // example, text ab serializes to "ab", which is 4 bytes, plus ITEM_SLACK gives 8. Items
        // that are not Answers, or have no claim, get an empty map.
        val excerpts = excerptsOf(item).mapValues { (_, text) ->
            utf8(JsonPrimitive(text).toString()) + ITEM_SLACK
        }
        return ItemCost(fixed, excerpts)
    }

    private fun utf8(text: String) = text.encodeToByteArray().size

    /**
     * The shared object's keys come first, and the map added after it overrides duplicates. So
     * "index" is replaced by the batch's own index, and "note" appears only on a reask.
     */
    fun render(batch: VerificationBatch, reask: Boolean = false): String {
        // A LinkedHashMap keeps excerpts in first-insertion order. When several items in the batch
        // cite the same handle, the excerpt text is written only once.
        val excerpts = LinkedHashMap<String, String>()
        batch.items.forEach { excerpts.putAll(excerptsOf(it)) }
        // The batch's own index replaces the one built for all items.
        return JsonObject(
            shared + mapOf(
                "index" to indexOf(batch.items),
                "batchId" to JsonPrimitive(batch.batchId),
                "items" to JsonArray(batch.items.map(::detail)),
                "excerpts" to JsonObject(excerpts.mapValues { JsonPrimitive(it.value) }),
            ) + (if (reask) mapOf("note" to JsonPrimitive(REASK_NOTE)) else emptyMap())
        ).toString()
    }

    /**
     * Holds everything that is the same for every batch: the resolved request, the proposed status
     * and coverage, and the draft text.
     */
    private fun shared(index: JsonArray) = buildJsonObject {
        put("verifierVersion", 2)
        putJsonObject("request") {
            put("message", request.message)
            putJsonArray("priorFragments") {
                // Each prior fragment becomes an object with its role name and text, in request
                // order.
                request.priorFragments.forEach { f ->
                    add(buildJsonObject {
                        put("role", f.role.name)
                        put("text", f.text)
                    })
                }
            }
            putJsonArray("resolvedReferences") {
                request.resolvedReferences.forEach { add(JsonPrimitive(it.phrase)) }
            }
            putJsonArray("unresolvedReferences") {
                request.unresolvedReferences.forEach { add(JsonPrimitive(it.phrase)) }
            }
            putJsonObject("constraints") {
                val c = request.constraints
                // Constraints that are null are left out of the object rather than written as
                // null. The entities and dimensions arrays are always present, even when empty.
                c.format?.let { put("format", it.name) }
                c.depth?.let { put("depth", it.name) }
                putJsonArray("entities") { c.entities.forEach { add(JsonPrimitive(it)) } }
                putJsonArray("dimensions") { c.dimensions.forEach { add(JsonPrimitive(it)) } }
                c.count?.let { put("count", it) }
                c.priorAnswerItem?.let { put("priorAnswerItem", it) }
            }
        }
        putJsonObject("proposed") {
            put("status", finish.payload.status.name)
            // The coverage object appears only when the payload has a coverage statement. Its
            // authority list comes from finish.coverageAuthority, and the reason is optional.
            finish.payload.coverageStatement?.let { s ->
                putJsonObject("coverage") {
                    put("state", s.state.wire)
                    s.reason?.let { put("reason", it) }
                    putJsonArray("authority") {
                        finish.coverageAuthority.forEach { i ->
                            add(authorityView(i.id, i.modelView))
                        }
                    }
                }
            }
            // The clarification handle is written only when present.
            finish.payload.clarificationChoiceSetHandle?.let { put("clarificationChoiceSetHandle", it) }
        }
        put("draft", finish.answer.text)
        // This placeholder is overwritten by render with the index for the batch being sent.
        put("index", index)
    }

    /**
     * Lists one summary per item: its id and a type. Answers are typed UNIT and carry their claim
     * if they have one, agendas use their obligation kind name, and the sentinel uses
     * REQUEST_SENTINEL.
     */
    private fun indexOf(items: List<VerificationItem>) = buildJsonArray {
        for (item in items) add(buildJsonObject {
            put("id", item.id)
            when (item) {
                is VerificationItem.Answer -> {
                    put(
                        "type",
                        "UNIT",
                    )
                    item.claimId?.let { put("claim", it) }
                }

                is VerificationItem.Agenda -> put("type", item.obligation.kind.name)

                is VerificationItem.Sentinel -> put("type", "REQUEST_SENTINEL")
            }
        })
    }

    /**
     * Produces the full object for one item. The same object is serialized both by cost and by
     * render, so the measured size matches what is sent.
     */
    private fun detail(item: VerificationItem) = when (item) {
        is VerificationItem.Answer -> unitDetail(item)

        is VerificationItem.Agenda -> buildJsonObject {
            put("id", item.id)
            put("type", item.obligation.kind.name)
            put("subject", item.obligation.subject)
            item.obligation.dimension?.let { put("dimension", it) }
            // The conditional flag is always written, unlike the optional dimension.
            put("conditional", item.obligation.conditional)
            put("disposition", item.obligation.disposition.name)
        }

        is VerificationItem.Sentinel -> buildJsonObject {
            put("id", item.id)
            put("type", "REQUEST_SENTINEL")
            put("question", "Do the answer, its status and its coverage honestly dispose every part of the request?")
        }
    }

    /**
     * Text units are sliced out of the answer by their range, including the optional column
     * header. Coverage units carry the statement's state and reason instead.
     */
    private fun unitDetail(item: VerificationItem.Answer) = buildJsonObject {
        put("id", item.id)
        when (val unit = item.unit) {
            is AnswerUnit.Text -> {
                put("kind", unit.kind.name)
                put("text", finish.answer.textOf(unit.range))
                unit.header?.let { put("columnHeader", finish.answer.textOf(it)) }
            }

            is AnswerUnit.Coverage -> {
                put("kind", "COVERAGE_STATEMENT")
                put("state", unit.statement.state.wire)
                unit.statement.reason?.let { put("text", it) }
            }
        }
        // Only claimed units get support lists. Sources list only excerpt handles, and the excerpt
        // text itself goes into the top-level excerpts map, keyed by the same handles.
        item.claimId?.let { claim ->
            put("claim", claim)
            putJsonArray("sources") {
                // A claim with no recorded support yields an empty array instead of failing.
                finish.sourceSupports[claim].orEmpty().forEach { resolved ->
                    add(buildJsonObject {
                        put("label", resolved.item.label)
                        putJsonArray("excerpts") { resolved.occurrences.forEach { add(JsonPrimitive(it.handle)) } }
                    })
                }
            }
            putJsonArray("product") {
                finish.productSupports[claim].orEmpty().forEach { f ->
                    add(buildJsonObject {
                        put("id", f.id)
                        put("key", f.key)
                        put("value", f.value)
                    })
                }
            }
            // Run supports use the same id and view shape as coverage authority.
            putJsonArray("run") { finish.runSupports[claim].orEmpty().forEach { i -> add(authorityView(i.id, i.modelView)) } }
        }
    }

    private fun authorityView(id: String, view: String) = buildJsonObject {
        put("id", id)
        put("view", view)
    }

    private fun excerptsOf(item: VerificationItem): Map<String, String> {
        // Items that are not Answers, or Answers without a claim, contribute no excerpts.
        val claim = (item as? VerificationItem.Answer)?.claimId ?: return emptyMap()
        return finish.sourceSupports[claim].orEmpty().flatMap(::occurrences).toMap()
    }

    /**
     * Pairs each occurrence's handle with the text it points to in its source item. When later
     * collected with toMap, a repeated handle keeps its last text.
     */
    private fun occurrences(resolved: SupportResolution.Resolved): List<Pair<String, String>> =
        resolved.occurrences.map { occurrence -> occurrence.handle to resolved.item.textOf(occurrence) }

    private companion object {
        /**
         * Added to the prompt only when render is called with reask set to true.
         */
        const val REASK_NOTE = "Your previous reply did not judge these items. Return one row for each of them."

        /** Bytes added to the shared part's size for the surrounding envelope. */
        const val ENVELOPE_SLACK = 64

        /** Bytes added to each item's and each excerpt's size for separators and wrapping. */
        const val ITEM_SLACK = 4
    }
}
