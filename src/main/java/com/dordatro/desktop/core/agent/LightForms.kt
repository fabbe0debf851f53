package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus

/**
 * Lighter forms of observation content: labelled blocks of a search or
 * raw read that are not kept are shortened and marked `light`.
 */
object LightForms {

    /** Code-point length kept by [cut]. */
    const val CUT_CHARS = 160

    private const val SEED_SEPARATOR = "\n\n"

    /**
     * Lightens the envelope's labelled blocks that are neither seen,
     * already light, nor kept; null when that leaves nothing to remove.
     */
    fun lighten(
        envelope: ObservationEnvelope,
        kept: (String) -> Boolean,
        hitText: Boolean = true,
    ): Lightened? {
        val tool = envelope.tool
        val searchHits = tool.value == "knowledge.search"
        val rawRead = tool.value in Compactor.RAW_READ_TOOLS
        // Only OK and PARTIAL envelopes are lightened. Any other status returns null unchanged.
        if (envelope.status != ObservationStatus.OK &&
            envelope.status != ObservationStatus.PARTIAL
        ) return null
        if (!searchHits && !rawRead) return null
        val shortened = mutableListOf<String>()
        val light = envelope.content.map { block ->
            val label = block.label
            // Unlabelled blocks always stay as they are, because the shortened list records labels
            // only.
            if (label == null || stays(block, label, kept)) block
            else {
                shortened += label
                if (searchHits) hit(block, hitText) else passage(block, label)
            }
        }
        // Returning null when nothing was shortened lets callers tell "no change" from a copied
        // envelope.
        if (shortened.isEmpty()) return null
        return Lightened(envelope.copy(content = light), shortened)
    }

    /**
     * Lightens every result of [seed] and re-renders the leading part of
     * its text, returning the new seed with the shortened labels; null
     * when the seed text does not start with its rendered results or
     * nothing is shortened.
     */
    fun lightSeed(
        seed: SeedBlock,
        kept: (String) -> Boolean,
        hitText: Boolean = true,
    ): Pair<SeedBlock, List<String>>? {
        if (seed.results.isEmpty()) return null
        val rendered = seed.results.joinToString(SEED_SEPARATOR) { ObservationRenderer.renderSeed(it) }
        // The rendered results must be an exact prefix. Otherwise the text cannot be split safely.
        // The remainder is re-appended verbatim below.
        if (!seed.text.startsWith(rendered)) return null
        val lightened = seed.results.map { lighten(it, kept, hitText) }
        val shortened = lightened.flatMap { it?.shortened ?: emptyList() }
        if (shortened.isEmpty()) return null
        // Results that lighten left untouched keep their original envelope.
        val newResults = seed.results.zip(lightened).map { (r, l) -> l?.envelope ?: r }
        val newText = newResults.joinToString(SEED_SEPARATOR) { ObservationRenderer.renderSeed(it) } +
            seed.text.substring(rendered.length)
        // byteLength is recounted as UTF-8 bytes of the new text, not as a character count.
        return seed.copy(
            text = newText,
            bytes = newText.toByteArray(Charsets.UTF_8).size,
            results = newResults,
        ) to shortened
    }

    class Lightened(val envelope: ObservationEnvelope, val shortened: List<String>)

    private fun stays(block: ContentBlock, label: String, kept: (String) -> Boolean): Boolean =
        block.seen || block.light || kept(label)

    /** Passage reduced to its label: empty text, marked light. */
    private fun passage(block: ContentBlock, label: String): ContentBlock =
        ContentBlock(
            kind = block.kind,
            handle = block.handle,
            text = "",
            label = label,
            light = true,
        )

    /**
     * Search hit without its spans; an empty text falls back to the
     * joined span texts, which is cut or dropped per [withText].
     */
    private fun hit(block: ContentBlock, withText: Boolean): ContentBlock {
        val whole = block.text.ifEmpty { block.spans.joinToString(" ") { it.text } }
        return block.copy(
            text = if (withText) cut(whole) else "",
            spans = emptyList(),
            light = true,
        )
    }

    /** First [CUT_CHARS] code points, cut back to a space when one lies in the second half. */
    fun cut(text: String): String {
        // Counting code points keeps surrogate pairs from being split by the cut.
        if (text.codePointCount(0, text.length) <= CUT_CHARS) return text
        val end = text.offsetByCodePoints(0, CUT_CHARS)
        val space = text.lastIndexOf(' ', end)
        // For example, in 200 ASCII characters end is 160. A last space at 120 cuts there, but a
        // space at 50 (below 80) gives a hard cut at 160.
        val breakAt = if (space >= end / 2) space else end
        return text.substring(0, breakAt).trimEnd()
    }
}
