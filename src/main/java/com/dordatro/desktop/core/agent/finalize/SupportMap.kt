package com.dordatro.desktop.core.agent.finalize

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The `MAP_SUPPORTS` observation: a note asking for one support row per listed id (or, on a
 * re-ask, for the ids still missing), followed by the id and text of every unit.
 */
fun supportMapObservation(
    answer: CanonicalAnswer,
    units: List<AnswerUnit.Text>,
    reask: Boolean,
): String {
    val note =
        if (reask) {
            "Your previous reply did not cover these ids. Return one row for each of them."
        } else {
            "Your answer was received. Call agent.map_supports with one row per listed id: the evidence " +
                "labels (S1, S2, …) of the passages you read that state it, or product (p_N) / run (r…) " +
                "authority ids for facts about Dordatro or this run; an empty list when it states no fact. " +
                "Every id exactly once."
        }
    // Rows follow the order of units; an empty list gives an empty `data` array.
    return buildJsonObject {
        put("code", "MAP_SUPPORTS")
        putJsonObject("meta") { put("note", note) }
        putJsonArray("data") {
            for (unit in units) {
                addJsonObject {
                    put("id", unit.id)
                    // Each unit's text is cut from the canonical answer by its range, so the model
                    // sees exactly the span it must map.
                    put("text", JsonPrimitive(answer.textOf(unit.range)))
                }
            }
        }
    }.toString()
}
