package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiAliases

// This file shows part of the class AgentEgress. This part holds the check for unresolved aliases
// and the entry point that protects user content, routing it to helpers declared in other parts.
// Members used here, declared in other parts:
//   private suspend fun protectQuestionAndSeed(question: String, seed: String, path: String): String?
//   private suspend fun protectUserAsOneText(content: String, path: String): String
//   private suspend fun protectModelAuthored(text: String): String
class AgentEgress(private val session: EgressSession) {

    /**
     * Volatile so every thread reads the latest seed.
     */
    @Volatile private var attachedSeed: String? = null

    fun hasUnresolvedAlias(text: String): Boolean {    // True if text holds a partial alias or an alias this session cannot resolve.
        if (PARTIAL.containsMatchIn(text)) return true
        return PiiAliases.PLACEHOLDER.findAll(text).any { session.surfaceOf(it.value) == null }
    }

    /**
     * Only an exact prefix match takes the model-authored path.
     */
    suspend fun protectUser(content: String, path: String): String = if (content.startsWith("Working findings (model-proposed, linked to authority ids; not evidence):")) {
        protectModelAuthored(content)      // model-authored findings go through the model-authored path
    } else {
        // A seed counts only when non-empty and ending the content after a blank line; an empty
        // seed would match any content ending in a blank line.
        val seed = attachedSeed?.takeIf { it.isNotEmpty() && content.endsWith("\n\n$it") }
        if (seed != null) {
            // For "Q\n\nS" with seed "S", the question is "Q".
            val question = content.removeSuffix("\n\n$seed")
            // A null from the split path means the pair could not be protected separately.
            protectQuestionAndSeed(question, seed, path) ?: run {
                session.attachedSeed = null     // fallback drops the seed and protects the content as one text
                protectUserAsOneText(content, path)
            }
        } else protectUserAsOneText(content, path)
    }

}
