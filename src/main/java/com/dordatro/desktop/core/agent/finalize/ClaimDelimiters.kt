package com.dordatro.desktop.core.agent.finalize

/**
 * Turns the model's claim-delimiting brackets into a [ClaimSpan] map.
 *
 * A claim opens with two brackets, an id and `|` (`[[id|`) and closes with two closing brackets.
 * The markers are removed; the text between them is kept and recorded as the claim's span.
 *
 * All output spans refer to [StrippedAnswer.canonical], whose [MappedText.origin] maps every
 * canonical character back to its position in the input.
 *
 * Code regions are copied verbatim and never inspected for markers, and a backslash keeps the
 * character that follows it. A malformed, nested, duplicated or unbalanced marker is rejected, as
 * is a strip that changes where code regions fall; nothing is repaired.
 */
object ClaimDelimiters {

    /** Strip every claim span, accepting a perfect pairing or nothing.
     *
     * @throws MarkupRejection naming the violation, fatal to the whole pass. */
    fun strip(normalized: String): StrippedAnswer {
        // The strip is only accepted if recomputing these regions on the stripped text maps back
        // to exactly this list.
        val regions = CodeRegions.of(normalized)
        val code = regions.all

        // Built in parallel: `origin[i]` is the input index of canonical char `i`; the spare final slot
        // carries the input end position, so a range ending at the end of the text maps to the true end.
        val builder = StringBuilder(normalized.length)
        val origin = ArrayList<Int>(normalized.length + 1)
        val spans = mutableListOf<ClaimSpan>()

        var openId: String? = null
        var openClaimStart = 0 // first canonical char inside the open claim
        var openInput = 0      // where it opened, for a diagnostic that points somewhere
        var innerBrackets = 0  // unmatched `[` seen inside the open claim, kept before its closing pair
        var claimIds = HashSet<String>()

        var k = 0
        var ci = 0 // walks `code` in step with `k`
        fun copy(from: Int, to: Int) {
            for (index in from until to) {
                val ch = normalized[index]
                if (openId != null && ch == '[') innerBrackets++
                if (openId != null && ch == ']' && innerBrackets > 0) innerBrackets--
                builder.append(ch)
                origin.add(index)
            }
        }
        fun codeAt(start: Int): AnswerRange? {
            // The cursor only moves forward. This is correct because `k` never decreases, so each
            // region is passed over once in the whole walk.
            while (ci < code.size && code[ci].end <= start) ci++
            val region = code.getOrNull(ci)
            return region?.takeIf { start >= it.start }
        }

        while (k < normalized.length) {
            val region = codeAt(k)
            val ch = normalized[k]
            // Length of the bracket run starting here, if any.
            val run = if (ch == '[' || ch == ']') runOf(normalized, k, ch) else 0

            when {
                region != null -> {
                    copy(k, region.end)
                    k = region.end
                }
                // A backslash keeps whatever follows by value, an escaped marker is not a claim.
                // Brackets included: stripping `\[` down to `[` would manufacture syntax.
                ch == '\\' && k + 1 < normalized.length -> {
                    // Both characters are appended directly rather than through `copy`, so an
                    // escaped bracket inside a claim never changes `innerBrackets`. A backslash
                    // that ends the text falls through to the single-character branch.
                    builder.append(normalized, k, k + 2)
                    origin.add(k)
                    origin.add(k + 1)
                    k += 2
                }
                // Two or more brackets then an id and `|` open a claim; only the final two belong to the
                // marker, any brackets before them are kept by value.
                ch == '[' && run >= 2 -> {
                    // The id is read after the final two brackets. For `[[[ab|` the run is 3, the
                    // id is `ab` and one `[` is kept as text.
                    val id = claimIdAt(normalized, k + run - 2) ?: throw MarkupRejection(
                        UnsafeMarkup.CLAIM_MALFORMED,
                        k,
                    )
                    if (openId != null) throw MarkupRejection(UnsafeMarkup.CLAIM_NESTED, k)
                    if (!claimIds.add(id))
                        throw MarkupRejection(UnsafeMarkup.CLAIM_DUPLICATE, k)
                    // Keep the leading literal brackets by value, only the final two open the claim.
                    copy(k, k + run - 2)
                    openId = id
                    openClaimStart = builder.length
                    openInput = k
                    innerBrackets = 0
                    // For `[[ab|` this is 2 + 2 + 1 = 5.
                    k += run + id.length + 1 // the whole bracket run, the id and the `|`
                }
                // Two or more closing brackets end the open claim. Brackets closing ones opened inside the
                // claim are kept first, then the marker's pair is dropped and the rest kept by value.
                ch == ']' && run >= 2 -> {
                    val id = openId ?: throw MarkupRejection(UnsafeMarkup.CLAIM_UNBALANCED, k)
                    // Closing brackets are attributed to open inner brackets first. With `x [y`
                    // followed by `]]]`, one `]` stays inside the span. With four closing brackets
                    // and one open `[`, one `]` also follows the span.
                    val literal = minOf(innerBrackets, run - 2)
                    copy(k, k + literal) // inner brackets, kept by value
                    spans += ClaimSpan(id, AnswerRange(openClaimStart, builder.length))
                    openId = null
                    // `openId` is already cleared here, so these brackets are outside the claim
                    // and are not counted.
                    copy(k + literal + 2, k + run)
                    k += run
                }
                else -> {
                    copy(k, k + 1)
                    k++
                }
            }
        }

        if (openId != null) {
            throw MarkupRejection(
                UnsafeMarkup.CLAIM_UNBALANCED,
                openInput,
            )
        }
        origin.add(normalized.length) // end-of-text sentinel for ranges that close at the end
        val canonical = MappedText(builder.toString(), origin.toIntArray())

        // Stripping must leave the code regions exactly where they were; otherwise the markers changed
        // the markdown's structure, and that is rejected rather than repaired.
        val altered = MarkupRejection(
            UnsafeMarkup.CLAIM_ALTERS_MARKUP,
            canonical.origin[spans.firstOrNull()?.range?.start ?: 0],
        )
        val afterStrip = try {
            CodeRegions.of(canonical.text)
        } catch (errored: MarkupRejection) {
            // Any rejection from the rescan is reported as an altered structure, not as its own
            // kind.
            throw altered
        }
        // The end maps through the last character, not `origin[end]`, so a marker dropped right
        // after a region does not widen it.
        val mapped = afterStrip.all.map { it.mapBack(canonical.origin) }
        // List equality: the count and order of regions must match, as well as their bounds.
        if (mapped != code) throw altered

        return StrippedAnswer(canonical, spans, afterStrip)
    }

    private fun AnswerRange.mapBack(origin: IntArray): AnswerRange =
        AnswerRange(origin[start], if (isEmpty) origin[start] else origin[end - 1] + 1)

    private fun runOf(text: String, at: Int, ch: Char): Int {
        var n = 0
        while (at + n < text.length && text[at + n] == ch) n++
        return n
    }

    /** The claim id following the two brackets at [at], only when terminated by `|` within [ID_MAX]
     * characters. */
    private fun claimIdAt(text: String, at: Int): String? {
        val from = at + 2
        var stop = from
        // The scan is capped at ID_MAX. A longer id stops on an id character, not `|`, and is
        // rejected as malformed.
        while (stop < text.length && stop - from < ID_MAX && isIdChar(text[stop])) stop++
        return if (stop > from && stop < text.length && text[stop] == '|') text.substring(from, stop) else null
    }

    /** Letters, digits and `_`, `.`, `:`, `-`; no whitespace or brackets. */
    private fun isIdChar(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
            c == '_' || c == '.' || c == ':' || c == '-'

    /** Longest accepted claim id. */
    private const val ID_MAX = 12
}
