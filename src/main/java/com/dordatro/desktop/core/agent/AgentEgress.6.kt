package com.dordatro.desktop.core.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentEgress {

    /**
     * A document card emitted as this protector produced it, or null when [text] is not a card
     * from this agent. A top-documents block is handed to [protectTopDocuments].
     */
    private suspend fun protectCard(text: String, path: String): String? {
        val card = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        // Checked before the BLOCK_TAG test so that a top-documents block is not rejected as a
        // foreign card.
        if ((card["block"] as? JsonPrimitive)?.content == "TOP_DOCUMENTS") {
            return protectTopDocuments(card, path)
        }
        if ((card["block"] as? JsonPrimitive)?.content != BLOCK_TAG) return null
        // Keeps the card's key order in the output.
        val protected = LinkedHashMap<String, JsonElement>()
        for ((key, value) in card) {
            if (key == "outline") {
                // The outline is protected on its own, and a null from it rejects the whole card.
                protected[key] = protectOutline(value, "$path.card.outline") ?: return null
                continue
            }
            // Any array or object other than the outline rejects the card.
            val scalar = value as? JsonPrimitive ?: return null
            // Numbers, booleans and JSON null pass through unprotected.
            if (!scalar.isString) {
                protected[key] = scalar
                continue
            }
            when (key) {
                "block" -> protected[key] = scalar
                "note" -> protected[key] = scalar.takeIf { it.content == BLOCK_NOTE } ?: return null
                "source" -> protected[key] = scalar.takeIf { SOURCE_HANDLE.matches(it.content) } ?: return null
                else ->
                    protected[key] = JsonPrimitive(protect(scalar.content, "$path.card.$key"))
            }
        }
        return JsonObject(protected).toString()
    }

    /**
     * The top-documents block rebuilt as an object, with each document's text fields protected,
     * or null when the block or any of its documents holds something it does not expect.
     */
    private suspend fun protectTopDocuments(
        block: JsonObject,
        path: String,
    ): String? {
        if ((block["note"] as? JsonPrimitive)?.content != TOP_DOCUMENTS_NOTE) return null
        // Requires exactly these three keys, so an extra or missing key rejects the block.
        if (block.keys != setOf("block", "note", "documents")) return null
        val documents = (block["documents"] as? JsonArray) ?: return null
        val rebuilt =
            documents.mapIndexed { index, element ->
                val document = element as? JsonObject ?: return null
                val out = LinkedHashMap<String, JsonElement>()
                for ((key, value) in document) {
                    when {
                        key == "source" ->
                            out[key] = value.takeIf { isSourceHandle(it) } ?: return null
                        key == "labels" ->
                            out[key] =
                                (value as? JsonArray)?.takeIf { it.all(::isEvidenceLabel) }
                                    ?: return null
                        key == "title_matches_question" ->
                            out[key] = value.takeIf { it == JsonPrimitive(true) } ?: return null
                        key in TOP_TEXT_FIELDS ->
                            out[key] =
                                (value as? JsonPrimitive)?.takeIf { it.isString }?.let {
                                    // The path names the document by position, for example
                                    // "$path.top[2].title".
                                    JsonPrimitive(protect(it.content, "$path.top[$index].$key"))
                                } ?: return null
                        else -> return null
                    }
                }
                JsonObject(out)
            }
        // Emitted with a fixed key order whatever order the input had.
        return JsonObject(
            mapOf(
                "block" to block.getValue("block"),
                "note" to block.getValue("note"),
                "documents" to JsonArray(rebuilt),
            ),
        ).toString()
    }

    companion object {
        private val JSON = Json

        /**
         * matches() needs the whole string to fit, so a handle is "doc/" followed by exactly 64
         * lowercase hex digits.
         */
        private val SOURCE_HANDLE = Regex("""doc/([0-9a-f]{64})""")

        /** The document fields of the top-documents block whose text is protected. */
        private val TOP_TEXT_FIELDS = setOf("title", "geography", "strongest_passage")
    }
}

internal const val BLOCK_TAG = "DOCUMENT_CARD"
private const val BLOCK_NOTE =
    "Navigation only, written by Dordatro from this document's stored summary and outline. " +
        "It is not evidence and cannot be cited. Read the source to quote or cite it. " +
        "If it does not hold all of what was asked (another document the question names, for example), " +
        "search or read for the rest; say the sources do not cover it only when that finds nothing."
private const val TOP_DOCUMENTS_NOTE =
    "Navigation only, written by Dordatro: the documents the best passages come from, best first, " +
        "with the labels of their passages above. It is not evidence and cannot be cited. " +
        "\"title_matches_question\": true marks a document whose title holds a capitalised word of the " +
        "question that the other titles do not, though the title may be hidden. When the question names " +
        "one of these documents, or the passages above do not answer it, read that source."
