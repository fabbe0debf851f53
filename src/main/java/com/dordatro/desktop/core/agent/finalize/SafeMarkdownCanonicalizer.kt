/*
 * Turns answer Markdown into a canonical answer by running stages in order: a character guard,
 * line normalization, claim-delimiter stripping, inline and block parsing, then claim placement.
 * Each rewriting stage keeps an origin table, and `toSource` is composed one step further after
 * each stage. A rejection thrown at any point is therefore mapped back through exactly the stages
 * that had run.
 */
package com.dordatro.desktop.core.agent.finalize

/**
 * Canonicalizes answer Markdown into a [CanonicalAnswer]; rejections report their offset mapped back
 * to the original input.
 */
internal class SafeMarkdownCanonicalizer(private val links: LinkPolicy) {

    fun canonicalize(markdown: String): CanonicalizeResult {
        // Until lines are normalized, offsets already refer to the original input, so the identity
        // map is correct.
        var toSource: (Int) -> Int = { it }
        return try {
            MarkdownCharacterGuard.check(markdown)
            val lines = LineNormalizer.normalize(markdown)
            toSource = { lines.origin[it] }
            val claimed = ClaimDelimiters.strip(lines.text)
            toSource = { lines.origin[claimed.mapped.origin[it]] }
            val text = claimed.mapped.text
            // A blank result after claim stripping is rejected at text offset 0, which `toSource`
            // still maps back to the original input.
            if (text.isBlank()) throw MarkupRejection(UnsafeMarkup.EMPTY_ANSWER, 0)
            val inline = MarkdownInlineParser(text, claimed.code.spans, links)
            val blocks = MarkdownBlockParser(text, claimed.code.fences, claimed.code.spans, inline).parse()
            val placed = ClaimPlacement.place(text, claimed.claims, blocks)
            // There is one entry more than the text length, so an exclusive end offset equal to
            // the length also maps back.
            val origin = IntArray(text.length + 1) { toSource(it) }
            CanonicalizeResult.Canonical(
                answer = CanonicalAnswer(text, blocks, placed.claims, origin, placed.lostText),
                repairedClaims = placed.repaired,
            )
        } catch (rejection: MarkupRejection) {
            CanonicalizeResult.Rejected(
                reason = rejection.reason,
                sourceOffset = toSource(rejection.offset),
                claimId = rejection.claimId,
                detail = rejection.detail,
            )
        }
    }
}
