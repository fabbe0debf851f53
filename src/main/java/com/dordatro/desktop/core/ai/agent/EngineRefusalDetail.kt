package com.dordatro.desktop.core.ai.agent

/**
 * The validated-detail vocabulary of an engine-built refusal. A refusal body is composed from an approved code,
 * a finite path shape, and optionally grammar-conforming allowed names. Producers and readers share these
 * constants so the emitted and the accepted grammar cannot drift apart.
 */
object EngineRefusalDetail {

    /** The single detail key under which the structured refusal envelope carries the engine-built fragments. */
    const val KEY = "detail"

    /** Path component that takes the place of any object property the vocabulary cannot prove. */
    const val MASKED = "?"

    /** Separator between issue fragments, shared by the composer and the log projection. */
    const val ISSUE_SEPARATOR = ", "

    /**
     * Appended to an unknown-alias refusal's detail, after a single code, telling the model how to recover from
     * a privacy placeholder it was not given.
     */
    const val UNKNOWN_ALIAS_HINT = ": a privacy placeholder in the arguments was not given to you " +
        "in this run; copy one exactly as you received it, or use the ordinary words of the request"

    /** Maximum length of an engine-built detail. */
    const val MAX_LENGTH = 4096

    // A synthetic character grammar and a finite path shape — no generic strings admitted.
    private const val CODE_PATTERN = "[A-Z][A-Z0-9_]{1,63}"
    /**
     * The path is a literal $ followed by .name (a letter, then up to 31 word characters), .? for
     * a masked property, or [n] with 1 to 5 digits. An example is $.items[0].?
     */
    private const val PATH_PATTERN = "\\${'$'}(?:\\.(?:[A-Za-z][A-Za-z0-9_]{0,31}|\\?)|\\[\\d{1,5}])*"
    /**
     * No space, comma or parenthesis is allowed, so an allowed value cannot contain ", " or " (".
     * That keeps the split and the substringBefore in issuesForLog unambiguous.
     */
    private const val ALLOWED_PATTERN = "[A-Za-z0-9_|.\\-]{1,2048}"
    private val CODE = Regex(CODE_PATTERN)
    private val ALLOWED = Regex(ALLOWED_PATTERN)
    /**
     * Matches one whole fragment, such as BAD_ARG@$.args[2] (allowed: a|b).
     */
    private val ISSUE =
        Regex("$CODE_PATTERN@$PATH_PATTERN(?: \\(allowed: $ALLOWED_PATTERN\\))?")

    /** True when [text] is a synthetic vocabulary code per the shared character grammar. */
    fun isCode(text: String): Boolean = CODE.matches(text)

    /** True when [text] satisfies the allowed-names character grammar. */
    fun isAllowed(text: String): Boolean = ALLOWED.matches(text)

    /**
     * Compose one issue fragment. An [allowed] value failing [isAllowed] is omitted rather than emitted.
     */
    fun issue(code: String, path: String, allowed: String?): String {
        // A failing value is dropped silently, so the hint never puts ungrammatical text into the
        // fragment.
        val hint = if (allowed != null && isAllowed(allowed)) " (allowed: $allowed)" else ""
        return "$code@$path$hint"
    }

    /**
     * Project a stored refusal [detail] to its issue fragments joined by `;`, with any allowed hint dropped.
     * Only a complete engine-built detail projects; anything else returns null.
     */
    fun issuesForLog(detail: String?): String? {
        // Text that is not engine-built yields null rather than being passed through to the log.
        if (detail == null || !isEngineBuilt(detail)) return null
        val body = detail.removeSuffix(UNKNOWN_ALIAS_HINT)
        // For example, A_B@$.x (allowed: p|q), C_D@$[1] becomes A_B@$.x;C_D@$[1].
        return body.split(ISSUE_SEPARATOR).joinToString(";") { it.substringBefore(" (") }
    }

    /**
     * True when [detail] is a complete engine-built vocabulary: bounded, and either a single code (optionally
     * followed by [UNKNOWN_ALIAS_HINT]) or a list of issue fragments each matching the issue grammar.
     */
    fun isEngineBuilt(detail: String): Boolean = when {
        // The length bound is checked first, so no regex runs on oversized input.
        detail.length > MAX_LENGTH -> false
        isCode(detail) -> true // a bare code composes no paths
        // The hint is accepted only after a single code. An issue list ending in the hint is
        // rejected here and never reaches the issue grammar.
        detail.endsWith(UNKNOWN_ALIAS_HINT) -> isCode(detail.removeSuffix(UNKNOWN_ALIAS_HINT))
        else -> detail.split(ISSUE_SEPARATOR).all { ISSUE.matches(it) }
    }
}
