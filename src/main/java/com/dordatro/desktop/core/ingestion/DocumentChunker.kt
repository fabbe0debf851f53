package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock

/**
 * Splits a parsed [CanonicalDocument] into [ChunkDraft]s for embedding. Pure: the same document and [ChunkingConfig]
 * always yield identical drafts.
 *
 * The algorithm works within heading sections ([CanonicalDocument] blocks grouped by their heading path): oversized
 * blocks are split at sentence then whitespace boundaries, atoms are packed greedily to the target size, an undersized
 * tail is folded into its predecessor, and overlap is applied last so the end size cap is guaranteed on every chunk.
 * Each chunk carries the start/end source anchors of the content it contains (overlap prefix included).
 */
class DocumentChunker(private val config: ChunkingConfig = ChunkingConfig.V1) {
    fun chunk(document: CanonicalDocument): List<ChunkDraft> {
        val drafts = mutableListOf<ChunkDraft>()
        for (section in sections(document.blocks)) {
            val pieces = section.blocks.flatMap { splitBlock(it) }
            val built = packPieces(pieces)
            mergeUndersizedTail(built)
            applyOverlap(built)
            for (chunk in built) {
                // Ordinals run across all sections, while merging and overlap never cross a
                // section boundary.
                drafts += ChunkDraft(
                    chunkIndex = drafts.size,
                    text = chunk.text,
                    headingPath = section.headingPath,
                    startAnchor = chunk.startAnchor,
                    endAnchor = chunk.endAnchor,
                    blockIndices = chunk.blockIndices.toList(),
                )
            }
        }
        return drafts
    }

    private class IndexedBlock(val index: Int, val block: SourceBlock)

    /** A packing atom: a whole block or a split fragment of one, with the separator it wants before it. */
    private class Piece(
        val text: String,
        val anchor: SourceAnchor,
        val continuesBlock: Boolean,
        val blockIndex: Int,
        val joiner: String = " ",
    ) {
        val separator: String get() = if (continuesBlock) joiner else BLOCK_SEPARATOR
    }

    /** Partially built chunk: final content is [text] (possibly already overlap-prefixed). */
    private class BuiltChunk(
        var text: String,
        var startAnchor: SourceAnchor,
        var endAnchor: SourceAnchor,
        val startSeparator: String,
        val blockIndices: MutableList<Int>,
    )

    private class Accumulator(first: Piece) {
        val startSeparator: String = first.separator
        val startAnchor: SourceAnchor = first.anchor
        var endAnchor: SourceAnchor = first.anchor
        val text = StringBuilder(first.text)
        val blockIndices = mutableListOf(first.blockIndex)

        fun lengthWith(piece: Piece, separator: String): Int = text.length + separator.length + piece.text.length

        fun add(piece: Piece, separator: String) {
            text.append(separator).append(piece.text)
            endAnchor = piece.anchor
            // Pieces arrive in block order, so checking only the last index is enough to avoid
            // duplicates.
            if (blockIndices.last() != piece.blockIndex) blockIndices += piece.blockIndex
        }

        fun build(): BuiltChunk = BuiltChunk(text.toString(), startAnchor, endAnchor, startSeparator, blockIndices)
    }

    private fun sections(blocks: List<SourceBlock>): List<Section> {
        val sections = mutableListOf<Section>()
        for ((index, block) in blocks.withIndex()) {
            // Blank blocks are skipped but indices still refer to positions in document.blocks.
            if (block.text.isBlank()) continue
            val last = sections.lastOrNull()
            // Only adjacent blocks with equal heading paths share a section; a repeated heading
            // later starts a new one.
            if (last != null && last.headingPath == block.headingPath) {
                last.blocks += IndexedBlock(index, block)
            } else {
                sections += Section(block.headingPath, mutableListOf(IndexedBlock(index, block)))
            }
        }
        return sections
    }

    private class Section(val headingPath: List<String>, val blocks: MutableList<IndexedBlock>)

    private fun splitBlock(indexed: IndexedBlock): List<Piece> {
        val block = indexed.block
        if (block.text.length <= config.maxChars) {
            return listOf(Piece(block.text, block.anchor, continuesBlock = false, blockIndex = indexed.index))
        }
        val units = sentences(block.text).flatMap { (sentence, sentenceSeparator) ->
            if (sentence.length <= config.maxChars) {
                listOf(sentence to sentenceSeparator)
            } else {
                // Only the first whitespace part inherits the sentence separator; later parts were
                // split on whitespace and rejoin with a space.
                splitAtWhitespace(sentence).mapIndexed { i, part -> part to if (i == 0) sentenceSeparator else " " }
            }
        }
        /**
         * Every fragment shares the block's anchor; only the first uses BLOCK_SEPARATOR, the rest
         * continue the block.
         */
        return units.mapIndexed { ordinal, (text, separator) ->
            Piece(text, block.anchor, continuesBlock = ordinal > 0, blockIndex = indexed.index, joiner = separator)
        }
    }

    /** Splits into (sentence, separatorBefore) pairs: Latin-ish terminators plus Devanagari/CJK danda and marks. */
    private fun sentences(text: String): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        var start = 0
        var separatorBefore = " "
        for (match in SENTENCE_BOUNDARY.findAll(text)) {
            val sentence = text.substring(start, match.range.first)
            if (sentence.isNotBlank()) {
                result += sentence to separatorBefore
                // An empty match means the text had no gap, so the next sentence rejoins with no
                // space; a blank sentence leaves the pending separator unchanged.
                separatorBefore = if (match.value.isEmpty()) "" else " "
            }
            // For an empty match range.last is range.first - 1, so start lands exactly on the
            // boundary.
            start = match.range.last + 1
        }
        text.substring(start).takeIf { it.isNotBlank() }?.let { result += it to separatorBefore }
        return result
    }

    /** Last resort for a sentence longer than maxChars: whitespace splits, hard cuts for pathological unbroken runs. */
    private fun splitAtWhitespace(sentence: String): List<String> {
        val pieces = mutableListOf<String>()
        val current = StringBuilder()
        for (word in WHITESPACE.split(sentence)) {
            if (word.isEmpty()) continue
            if (word.length > config.targetChars) {
                flushBuilder(current, pieces)
                // Unbroken runs are cut at targetChars; the last fragment stays open so following
                // words can join it.
                val fragments = word.chunked(config.targetChars)
                fragments.dropLast(1).forEach { pieces += it }
                current.append(fragments.last())
                continue
            }
            // Words are rejoined with one space, so original runs of whitespace inside an
            // oversized sentence are not kept.
            if (current.isNotEmpty() && current.length + 1 + word.length > config.targetChars) {
                flushBuilder(current, pieces)
            }
            if (current.isNotEmpty()) current.append(' ')
            current.append(word)
        }
        flushBuilder(current, pieces)
        return pieces
    }

    private fun flushBuilder(builder: StringBuilder, pieces: MutableList<String>) {
        if (builder.isNotEmpty()) {
            pieces += builder.toString()
            builder.clear()
        }
    }

    private fun packPieces(pieces: List<Piece>): MutableList<BuiltChunk> {
        val chunks = mutableListOf<BuiltChunk>()
        var current: Accumulator? = null
        for (piece in pieces) {
            val separator = piece.separator
            when {
                current == null -> current = Accumulator(piece)

                // Packing aims at targetChars, but a single unsplit block may still reach
                // maxChars.
                current.lengthWith(piece, separator) <= config.targetChars -> current.add(piece, separator)

                else -> {
                    chunks += current.build()
                    current = Accumulator(piece)
                }
            }
        }
        current?.let { chunks += it.build() }
        return chunks
    }

    /** Folds a tiny tail into its predecessor while the cap allows, else keeps it. */
    private fun mergeUndersizedTail(chunks: MutableList<BuiltChunk>) {
        if (chunks.size < 2) return
        val tail = chunks.last()
        val previous = chunks[chunks.size - 2]
        val separator = tail.startSeparator
        // With targetChars 800 the tail merges only when shorter than 200 characters.
        val undersized = tail.text.length < config.targetChars / UNDERSIZED_TAIL_DIVISOR
        if (undersized && previous.text.length + separator.length + tail.text.length <= config.maxChars) {
            previous.text = previous.text + separator + tail.text
            previous.endAnchor = tail.endAnchor
            tail.blockIndices.filterNot { it in previous.blockIndices }.forEach { previous.blockIndices += it }
            chunks.removeAt(chunks.size - 1)
        }
    }

    private fun applyOverlap(chunks: MutableList<BuiltChunk>) {
        if (config.overlapChars == 0 || chunks.size < 2) return
        // Tails come from the packed content only; prefixes are added afterwards so the size cap holds on the final text.
        val tails = chunks.map { chunk -> overlapTail(chunk.text) }
        for (index in 1 until chunks.size) {
            val chunk = chunks[index]
            val separator = chunk.startSeparator
            // A chunk already near maxChars gets zero or negative room, and shrinkToFit then
            // returns no prefix.
            val allowed = config.maxChars - chunk.text.length - separator.length
            val prefix = shrinkToFit(tails[index - 1], allowed)
            if (prefix.isNotEmpty()) {
                chunk.text = prefix + separator + chunk.text
                // The prefix text comes from the previous chunk, so the start anchor moves to
                // where that chunk ended.
                chunk.startAnchor = chunks[index - 1].endAnchor
                val sourceBlock = chunks[index - 1].blockIndices.last()
                // Inserted at the front so block indices stay in ascending source order.
                if (sourceBlock !in chunk.blockIndices) chunk.blockIndices.add(0, sourceBlock)
            }
        }
    }

    /** The final [ChunkingConfig.overlapChars] characters, shrunk to start at a whitespace boundary. */
    private fun overlapTail(text: String): String {
        if (text.length <= config.overlapChars) return text
        // Looks at the character just before the window: if it is not whitespace, the window
        // begins inside a word. For example, overlapChars 5 on "hello world" sees the space, keeps
        // "world".
        val cutMidWord = !text[text.length - config.overlapChars - 1].isWhitespace()
        return alignToWordBoundary(text.takeLast(config.overlapChars), cutMidWord)
    }

    private fun shrinkToFit(tail: String, allowed: Int): String {
        if (allowed <= 0) return ""
        if (tail.length <= allowed) return tail
        // Taking only the last characters may cut a word, so realign to a word boundary.
        return alignToWordBoundary(tail.takeLast(allowed), cutMidWord = true)
    }

    private fun alignToWordBoundary(tail: String, cutMidWord: Boolean): String =
        if (cutMidWord && tail.firstOrNull()?.isWhitespace() == false) tail.dropWhile { !it.isWhitespace() }.trimStart() else tail.trimStart()

    private companion object {
        /** Separator between blocks: one blank line. */
        const val BLOCK_SEPARATOR = "\n\n"

        /** A trailing chunk below targetChars / 4 is merged into its predecessor when the size cap allows. */
        const val UNDERSIZED_TAIL_DIVISOR = 4

        // The first alternative consumes the whitespace after a Latin terminator; the second may
        // match zero characters, so sentences with no following space still split, and its
        // lookahead keeps a closing mark attached to its sentence.
        val SENTENCE_BOUNDARY = Regex("(?<=[.!?])\\s+|(?<=[\u3002\uff01\uff1f\u0964][\u300d\u300f\uff09\u201d\u2019]?)(?![\u300d\u300f\uff09\u201d\u2019])\\s*")
        val WHITESPACE = Regex("\\s+")
    }
}
