package com.dordatro.desktop.core.ingestion.extract.office

/**
 * Tracks the full heading hierarchy as a document's headings appear in reading
 * order, letting each chunk carry the breadcrumb of headings in effect at its
 * location:
 *
 * ```
 * HeadingStack().apply {
 *     push(1, "Part I — Georgia")      // path: [Part I — Georgia]
 *     push(2, "Chapter 4")             // path: [Part I — Georgia, Chapter 4]
 *     push(1, "Part II — Russia")      // path: [Part II — Russia]
 * }
 * ```
 *
 * Levels follow Word convention: `1` is a top-level `Heading 1`, `2` a `Heading 2`,
 * and so on (deeper = more specific). Pushing a heading discards any open deeper
 * levels and the same-or-deeper entries, so a new `Heading 2` replaces the previous
 * one rather than sitting beside it.
 *
 * Pure and platform-free, with no knowledge of the chunking stage that consumes the path.
 */
internal class HeadingStack {

    private class Frame(val level: Int, val title: String)

    /**
     * Levels rise strictly from first to last frame, because push pops every frame at the new
     * level or deeper.
     */
    private val frames = mutableListOf<Frame>()

    /**
     * Registers a heading of [level] titled [title]: pops every open entry of the same
     * or deeper level, then pushes this one. Levels are expected `>= 1`; a smaller
     * explicit level than any open one collapses the whole path, which is the intended
     * behaviour when a document jumps back to a shallower heading.
     */
    fun push(level: Int, title: String) {
        /**
         * With open levels [1, 3], push(2, …) pops the level-3 frame, giving [1, 2]; skipped
         * levels are allowed, so push(1) then push(3) gives a two-entry path.
         */
        while (frames.isNotEmpty() && frames.last().level >= level) frames.removeLast()
        frames += Frame(level, title)
    }

    /** The titles of the currently open headings, outermost first, for [SourceBlock.headingPath]. */
    fun path(): List<String> = frames.map { it.title }
}
