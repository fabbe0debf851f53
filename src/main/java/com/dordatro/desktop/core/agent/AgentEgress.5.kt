package com.dordatro.desktop.core.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.pii.EgressSession
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@StabilityInferred(parameters = 0)
class AgentEgress(
    private val session: EgressSession,
) {
    /**
     * Attached blocks that may trail a user message, each after a blank line.
     * Null when nothing of that kind is attached.
     */
    @Volatile
    private var attachedCard: String? = null
    @Volatile
    private var attachedWhole: String? = null
    @Volatile
    private var attachedTop: String? = null

    /**
     * Recognise a `PREPARING_EVIDENCE` seed block: a JSON object whose keys all belong
     * to SEED_KEYS, whose `data` (if present) is an array of objects and whose `meta`
     * (if present) is an object.
     */
    private fun isSeedBlock(text: String): Boolean {
        // Unparseable text or a non-object root yields false instead of an exception.
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return false
        if ((root["block"] as? JsonPrimitive)?.content != "PREPARING_EVIDENCE") return false
        if (!SEED_KEYS.containsAll(root.keys)) return false
        val data = root["data"]
        if (data != null) {
            if (data !is JsonArray) return false
            // An empty data array passes, but one non-object element rejects the whole block.
            if (data.any { it !is JsonObject }) return false
        }
        val meta = root["meta"]
        if (meta != null && meta !is JsonObject) return false
        return true
    }

    /**
     * Split a trailing attached block (top first, then whole, then card) off the user
     * text, protect the remainder and the block separately and join them again. When no
     * block trails the text, or its protection yields nothing, the whole text is
     * protected as one.
     */
    private suspend fun protectUserAsOneText(content: String, path: String): String {
        // The field is read once, so the suffix check and the removal use the same value even if
        // another thread replaces it.
        val top = attachedTop?.takeIf { content.endsWith("\n\n" + it) }
        if (top != null) {
            // If the top block cannot be protected, the whole text, block included, goes through
            // protect as one.
            val topScanned = protectCard(top, path) ?: return protect(content, path)
            return protectUser(content.removeSuffix("\n\n" + top), path) + "\n\n" + topScanned
        }
        val whole = attachedWhole?.takeIf { content.endsWith("\n\n" + it) }
        val wholeScanned = whole?.let { protectWhole(it, path) }
        if (whole != null && wholeScanned != null) {
            // Only a whole block that was protected is recorded on the session.
            session.setAttachedEvidence(wholeScanned)
            return protect(content.removeSuffix("\n\n" + whole), path) + "\n\n" + wholeScanned
        }
        val card = attachedCard?.takeIf { content.endsWith("\n\n" + it) }
        val scanned = card?.let { protectCard(it, path) }
        if (card == null || scanned == null) return protect(content, path)
        return protect(content.removeSuffix("\n\n" + card), path) + "\n\n" + scanned
    }

}
