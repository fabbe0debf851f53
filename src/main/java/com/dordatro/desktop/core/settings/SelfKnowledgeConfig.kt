package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * User-configurable intent patterns for narrow product-knowledge questions.
 *
 * A pattern is only an **intent gate**, never an answer source: each entry names the kind of
 * product fact it asks about (`fact`) and the regex that recognises the question.
 */
@Serializable
data class SelfKnowledgeConfig(
    /** Schema version of this config shape. */
    val version: Int = 1,
    /** Intent patterns matched against the user's question. */
    val exactPatterns: List<ExactProductFactPatternConfig> = DEFAULT_PATTERNS,
) {
    companion object {
        /**
         * The built-in patterns.
         */
        val DEFAULT_PATTERNS: List<ExactProductFactPatternConfig> = listOf(
            // SUPPORTED_FORMATS: "What kinds of files can it index?" and similar.
            ExactProductFactPatternConfig(
                fact = "SUPPORTED_FORMATS",
                regex = "(?i)^\\s*(?:what|which)\\s+(?:kinds?\\s+of\\s+|types?\\s+of\\s+)?" +
                    "$FORMAT_NOUN\\s+(?:can|does|do|will|are)\\s+$SUBJECT\\s+" +
                    "(?:able\\s+to\\s+)?$IMPORT_VERB$TAIL",
            ),
            // SUPPORTED_FORMATS: "Which files are supported?"/"What formats are supported?".
            ExactProductFactPatternConfig(
                fact = "SUPPORTED_FORMATS",
                regex = "(?i)^\\s*(?:what|which)\\s+$FORMAT_NOUN\\s+(?:are|is)\\s+" +
                    "supported$TAIL",
            ),
            // SUPPORTED_FORMATS: bare "Supported files"/"Supported formats".
            ExactProductFactPatternConfig(
                fact = "SUPPORTED_FORMATS",
                regex = "(?i)^\\s*(?:supported|importable)\\s+$FORMAT_NOUN$TAIL",
            ),
            // FORMAT_SUPPORT: "Can it index .docx?", "Does dordatro support pdf files?", etc.
            ExactProductFactPatternConfig(
                fact = "FORMAT_SUPPORT",
                regex = "(?i)^\\s*(?:can|does|do|will)\\s+$SUBJECT\\s+$IMPORT_VERB\\s+(?:a\\s+|an\\s+|the\\s+)?" +
                    "\\.?([A-Za-z0-9]{2,10})(?:\\s+files?|\\s+documents?|\\s+format)?$TAIL",
            ),
            // FORMAT_SUPPORT: "Is .sxw supported?", "Is docx supported?", etc.
            ExactProductFactPatternConfig(
                fact = "FORMAT_SUPPORT",
                regex = "(?i)^\\s*(?:is|are)\\s+\\.?([A-Za-z0-9]{2,10})" +
                    "(?:\\s+files?|\\s+documents?|\\s+format)?\\s+supported$TAIL",
            ),
            // SUPPORT_CONTACT: "How do I contact support?", "How can I email support team?",
            // "What's the support email?", "How do I get help?".
            ExactProductFactPatternConfig(
                fact = "SUPPORT_CONTACT",
                regex = "(?i)^\\s*(?:how\\s+(?:do|can|should)\\s+i\\s+)?" +
                    "(?:contact|reach|email|get\\s+in\\s+touch\\s+with|get\\s+hold\\s+of)\\s+" +
                    "(?:dordatro\\s+)?support(?:\\s+team)?$TAIL",
            ),
            ExactProductFactPatternConfig(
                fact = "SUPPORT_CONTACT",
                regex = "(?i)^\\s*(?:what(?:'s|\\s+is)\\s+(?:the\\s+)?)?" +
                    "(?:dordatro\\s+)?support\\s+(?:email|e-mail|address|contact|url|link|page)$TAIL",
            ),
            ExactProductFactPatternConfig(
                fact = "SUPPORT_CONTACT",
                regex = "(?i)^\\s*(?:how\\s+(?:do|can)\\s+i\\s+)?(?:get|find)\\s+(?:help|support)$TAIL",
            ),
            // APP_VERSION: "Which version is this?", "What version are you?",
            // "What app version is this?", "What version do I have?", "app version"/"version".
            ExactProductFactPatternConfig(
                fact = "APP_VERSION",
                regex = "(?i)^\\s*(?:what|which)\\s+(?:app\\s+|elephas\\s+)?version\\s+" +
                    "(?:is\\s+this|am\\s+i\\s+(?:on|running|using)|are\\s+you|do\\s+i\\s+have)$TAIL",
            ),
            ExactProductFactPatternConfig(
                fact = "APP_VERSION",
                regex = "(?i)^\\s*(?:app\\s+|dordatro\\s+)?version$TAIL",
            ),
        )

        // Regex fragments shared by the default patterns above.
        private const val SUBJECT = "(?:elephas|you|it|the\\s+app)"
        /**
         * These fragments are declared after DEFAULT_PATTERNS but are const vals, inlined at
         * compile time, so the templates above see their text; as plain vals they would still be
         * null when DEFAULT_PATTERNS is built. The optional "ed" lets past forms such as "indexed"
         * or "supported" match.
         */
        private const val IMPORT_VERB = "(?:index|import|support|read|ingest|handle|accept|open|" +
            "process|load)(?:ed)?"
        /**
         * Covers singular, plural and two-word forms, e.g. "file type", "document types",
         * "extensions".
         */
        private const val FORMAT_NOUN =
            "(?:files?|formats?|file\\s+types?|documents?|document\\s+types?|extensions?)"
        /**
         * Anchors every pattern at the end: trailing spaces and any run of "?", "." or "!" are
         * allowed, so "Supported formats?!" matches, but any extra word rejects the match
         * ("version history" does not match the bare version pattern).
         */
        private const val TAIL = "\\s*[?.!]*\\s*$"
    }

    /**
     * Returns an empty list when the config is usable. An empty exactPatterns list yields no
     * error, because any() on an empty list is false.
     */
    fun validate(): List<ConfigError> = buildList {
        // An unsupported version and an invalid pattern report the same error, at most once.
        if (version < 1) {
            // A version below 1 short-circuits, so the patterns are not checked at all.
            add(ConfigError.AgentSelfKnowledgePatternInvalid)
        } else if (exactPatterns.any { !it.isValid() }) {
            add(ConfigError.AgentSelfKnowledgePatternInvalid)
        }
    }
}
