package com.dordatro.desktop.core.export

/**
 * Recognises the small set of ways a user asks to save the previous answer as a
 * document.
 *
 * It works on whole normalized phrasings and nothing else: the input is
 * trimmed and lowercased, politeness is stripped from each end, and only then
 * must the rest match a rule exactly. A sentence like "make a Word document
 * about quarterly sales" does not match, while "save that as PDF, pls" does.
 */
object ExportRequestClassifier {

    /** Bump whenever a rule is added, removed or changed. */
    const val RULES_VERSION = 1

    /** Longest message worth classifying. */
    const val MAX_LENGTH = 80

    private const val VERB = "(?:export|save|download)"
    private const val MAKE = "(?:turn|convert|make)"

    // "the answer", "my previous response" and the like.
    private const val NAMED =
        "(?:(?:the|this|that|your|my) )?(?:(?:last|latest|previous|above) )?(?:response|answer|reply|result|output)"

    // The same plus the bare demonstratives.
    private const val ANSWER = "(?:$NAMED|this|that|it)"

    // "Word, PDF or docx" plus the nouns a request may use for the document.
    private const val KIND = "(?:(?:ms |microsoft )?word|pdf|docx)"
    private const val FORMAT = "(?:(?:an? )?(?:$KIND(?: (?:document|doc|file))?|document|doc|file))"

    private val RULES: List<Pair<String, Regex>> = listOf(
        "verb_answer_format" to Regex("^$VERB $ANSWER (?:as|to|in|into) $FORMAT$"),
        "verb_answer" to Regex("^$VERB $NAMED$"),
        "verb_format" to Regex("^$VERB (?:as|to) $FORMAT$"),
        "make_answer_format" to Regex("^$MAKE $ANSWER (?:(?:into|to|as) )?$FORMAT$"),
    )

    // Each strip is anchored so it cannot eat into real content.
    private val LEAD =
        Regex("^(?:(?:please|pls|hey|hi|ok|okay)[, ]+)*(?:(?:can|could|would) you (?:please )?)?(?:please )?")
    /**
     * Polite words at the end need a comma or space before them, so they never split a word.
     */
    private val TAIL = Regex("(?:[, ]+(?:please|pls|for me|thanks|thank you))*[.!? ]*$")
    private val BLANKS = Regex("\\s+")
    private val PDF = Regex("\\bpdf\\b")

    /** The matching request, or null when the message is not an export request. */
    fun classify(message: String): ExportRequest? {
        val trimmed = message.trim()
        // Long or multi-line messages are rejected before any stripping, so the 80-character limit
        // applies to the raw trimmed text.
        if (trimmed.isEmpty() || trimmed.length > MAX_LENGTH || trimmed.contains('\n')) return null

        // The tail is stripped before the lead: "Could you save that as PDF, please!" becomes
        // "save that as pdf", which matches verb_answer_format.
        val base = trimmed.lowercase()
            .replace(BLANKS, " ")
            .replace(TAIL, "")
            .replace(LEAD, "")

        // The first matching rule names the request. A bare "it", "this" or "that" matches only
        // when a format follows.
        val rule = RULES.firstOrNull { it.second.matches(base) } ?: return null
        return ExportRequest(
            rule = rule.first,
            rulesVersion = RULES_VERSION,
            asksForPdf = PDF.containsMatchIn(base),
        )
    }
}
