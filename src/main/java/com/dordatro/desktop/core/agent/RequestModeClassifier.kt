package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.settings.RequestModeConfig
import com.dordatro.desktop.core.settings.RequestModeRuleConfig
import com.dordatro.desktop.core.settings.RequestModeRuleKind
import kotlin.text.Regex

/**
 * Deterministic [RequestMode] classification from the CURRENT message. Pure regex over the
 * message plus the already-computed [QueryIntent] hint.
 *
 * Precedence: Deep Source rules, then the EXHAUSTIVE_DOCUMENT_SEARCH intent hint, then
 * Potential Deep, then Focused.
 *
 * Rules with an unknown mode or an invalid regex are dropped.
 */
class RequestModeClassifier(private val config: RequestModeConfig) {
    private class Rule(
        val kind: RequestModeRuleKind,
        val regex: Regex,
        val source: String,
    )

    /**
     * Rules keep config order, and the first match of each kind is reported. A mode name must
     * equal an enum name exactly, including case.
     */
    private val rules: List<Rule> = config.rules.mapNotNull { rule: RequestModeRuleConfig ->
        val kind = RequestModeRuleKind.entries.firstOrNull { it.name == rule.mode }
            ?: return@mapNotNull null
        /**
         * An invalid pattern throws when the Regex is built, and that rule is dropped instead of
         * failing the whole config.
         */
        runCatching { Rule(kind, Regex(rule.regex), rule.regex) }.getOrNull()
    }

    /** How many configured rules were dropped as invalid. */
    val droppedRules: Int get() = config.rules.size - rules.size

    fun classify(message: String, intentHint: QueryIntent? = null): RequestModeDecision {
        // Deep rules outrank the intent hint, so a regex match is reported as its source rather
        // than INTENT_RULE.
        rules.firstOrNull { it.kind == RequestModeRuleKind.DEEP_SOURCE && it.regex.containsMatchIn(message) }
            ?.let { return RequestModeDecision(RequestMode.DEEP_SOURCE, config.version, it.source) }

        // The intent hint outranks every POTENTIAL_DEEP rule.
        if (intentHint == QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH) {
            return RequestModeDecision(RequestMode.DEEP_SOURCE, config.version, INTENT_RULE)
        }

        rules.firstOrNull { it.kind == RequestModeRuleKind.POTENTIAL_DEEP && it.regex.containsMatchIn(message) }
            ?.let { return RequestModeDecision(RequestMode.POTENTIAL_DEEP, config.version, it.source) }

        return RequestModeDecision(RequestMode.FOCUSED, config.version, null)
    }

    /** Classifies on [ResolvedCurrentRequest.message] exactly. */
    fun classify(request: ResolvedCurrentRequest, intentHint: QueryIntent? = null): RequestModeDecision =
        classify(request.message, intentHint)

    companion object {
        const val INTENT_RULE = "intent:EXHAUSTIVE_DOCUMENT_SEARCH"
    }
}
