package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * A missing "version" decodes as 1 and a missing "rules" as DEFAULT_RULES, but an explicit empty
 * rules list is kept as empty and still passes validate().
 */
@Serializable
data class RequestModeConfig(
    val version: Int = 1,
    val rules: List<RequestModeRuleConfig> = DEFAULT_RULES,
) {
    /**
     * Yields at most one error, however many rules are bad, so callers cannot tell which rule
     * failed.
     */
    fun validate(): List<ConfigError> = buildList {
        // Names are compared exactly, so a mode such as "deep_source" is rejected even though it
        // differs from an entry only in case.
        val validModes = RequestModeRuleKind.entries.map { it.name }.toSet()
        // The version is checked first, so a version below 1 flags the config without compiling
        // any rule; any() also stops at the first bad rule.
        val invalid = version < 1 ||
            rules.any { it.mode !in validModes || !compiles(it.regex) }
        if (invalid) add(ConfigError.AgentRequestModeRuleInvalid)
    }

    /**
     * Every default pattern starts with (?i), so matching is case-insensitive without a flag from
     * the caller. Editing SOURCE_NOUN changes every rule that embeds it.
     */
    companion object {
        // Alternation of nouns that name a source; shared by the rules below.
        private const val SOURCE_NOUN =
            "(?:document|file|chapter|section|paper|report|book|pdf|article|doc|text|thing)"

        /**
         * Rules used when no rules are configured.
         */
        val DEFAULT_RULES: List<RequestModeRuleConfig> = listOf(
            RequestModeRuleConfig("DEEP_SOURCE", "(?i)\\boutlin(?:e|es|ing)\\b"),
            RequestModeRuleConfig("DEEP_SOURCE", "(?i)\\bsummar(?:y|ies|ize|ise|ized|ised|izing|ising)\\b"),
            // "What is this/the/that <source> about/on/covering"; the
            // "about"/"on"/"covering" terminator is mandatory.
            RequestModeRuleConfig("DEEP_SOURCE", "(?i)\\bwhat(?:\\s+is|'s)\\s+(?:this|the|that)\\s+$SOURCE_NOUN\\s+(?:about|on|covering)\\b"),
            RequestModeRuleConfig("DEEP_SOURCE", "(?i)\\b(?:the\\s+)?gist\\b"),
            // Phrasings that ask for the whole source: "in full", "full text",
            // "entire document", "cover to cover", "start to finish" and similar.
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:in\\s+full|full[\\s-]?text|full\\s+(?:read|review|summary|outline)|(?:entire|whole)\\s+$SOURCE_NOUN|cover[\\s-]to[\\s-]cover|end[\\s-]to[\\s-]end|(?:from\\s+)?start\\s+to\\s+finish)\\b",
            ),
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:comprehensive|exhaustive|thorough|complete|detailed)\\s+(?:review|overview|walkthrough|walk-through|summary|list|analysis|breakdown|outline)\\b",
            ),
            RequestModeRuleConfig("DEEP_SOURCE", "(?i)\\b(?:walk|take)\\s+me\\s+through\\b"),
            // "find all the X", "find me every X", "list all X" — an optional
            // "me" may sit between the verb and the universal quantifier.
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:find|list|show|give|get|pull|collect|enumerate|extract)\\b(?:\\s+me)?\\s+(?:all|every|each)\\b",
            ),
            // "all the places ...", "every passage ...", "each section ..." —
            // enumeration over the whole source.
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:all|every|each)\\s+(?:the\\s+)?(?:occurrences?|mentions?|references?|instances?|places?|passages?|sections?|paragraphs?|pages?|chapters?)\\b",
            ),
            // "chapter by chapter" / "section-by-section" / "page by page" walkthroughs.
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:chapter|section|page)[\\s-]by[\\s-](?:chapter|section|page)\\b",
            ),
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\bbased\\s+on\\s+the\\s+(?:content|contents|body|text)\\b",
            ),
            RequestModeRuleConfig(
                "DEEP_SOURCE",
                "(?i)\\b(?:breakdown|break\\s+down)\\s+(?:of\\s+)?(?:this|the|that)\\s+$SOURCE_NOUN\\b",
            ),
            RequestModeRuleConfig(
                "POTENTIAL_DEEP",
                "(?i)\\b(?:overview|synopsis|recap|abstract|tl;?dr)\\b",
            ),
            RequestModeRuleConfig(
                "POTENTIAL_DEEP",
                "(?i)\\b(?:main|major|key|top|biggest|common|central)\\s+(?:themes?|points?|findings?|ideas?|takeaways?|topics?|arguments?|conclusions?|risks?|issues?)\\b",
            ),
            RequestModeRuleConfig(
                "POTENTIAL_DEEP",
                "(?i)\\b(?:explain|describe|tell\\s+me\\s+about)\\s+(?:this|the|that)\\s+$SOURCE_NOUN\\b",
            ),
            RequestModeRuleConfig("POTENTIAL_DEEP", "(?i)\\bcompar(?:e|es|ed|ison|isons|ing)\\b"),
            RequestModeRuleConfig("POTENTIAL_DEEP", "(?i)\\b(?:how\\s+many|count\\s+(?:of|the))\\b"),
            // "what does this file say", "which does the document cover" and
            // similar questions about what a source contains.
            RequestModeRuleConfig(
                "POTENTIAL_DEEP",
                "(?i)\\b(?:what|which)\\s+(?:does|do)\\s+(?:this|the|that)\\s+$SOURCE_NOUN\\s+(?:say|cover|discuss|contain|include)\\b",
            ),
        )
    }
}
