package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.RequestedDepth
import com.dordatro.desktop.core.agent.RequestedFormat
import com.dordatro.desktop.core.agent.ResolvedCurrentRequest

/**
 * Deterministic, side-effect-free single-target recognizer. A request is single-target when it
 * names at most one resolved target and no unresolved one, is a single question, carries no
 * entity, dimension, count or prior-answer constraint, is not asked in detail, and asks only for
 * prose.
 *
 * This is deliberately conservative: anything it does not positively recognise is reported as not
 * single-target.
 */
object SingleTargetRecognizer {
    const val VERSION = 1

    fun isSingleTarget(request: ResolvedCurrentRequest): Boolean {
        val constraints = request.constraints
        // Trimmed first so a trailing newline is not caught by the `[;\n]` separator in
        // MULTI_PART.
        val message = request.message.trim()
        return request.unresolvedReferences.isEmpty() &&
            request.resolvedReferences.size <= 1 &&
            constraints.entities.isEmpty() &&
            constraints.dimensions.isEmpty() &&
            constraints.count == null &&
            constraints.priorAnswerItem == null &&
            constraints.depth != RequestedDepth.DETAILED &&
            (constraints.format == null || constraints.format == RequestedFormat.PROSE) &&
            message.count { it == '?' } <= 1 &&
            !MULTI_PART.containsMatchIn(message)
    }

    /**
     * Word boundaries keep "android" or "command" from matching "and"; any semicolon or inner line
     * break counts as multi-part too. "What is X and Y?" therefore fails here even with one
     * question mark.
     */
    private val MULTI_PART = Regex(
        "\\b(?:and|or|also|plus|versus|vs|compare[ds]?|comparison|both|each|every|all|list|" +
            "summari[sz]e|outline|overview|differences?|between|as\\s+well\\s+as|respectively)\\b|[;\\n]",
        RegexOption.IGNORE_CASE,
    )
}
