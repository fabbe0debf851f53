/*
 * Counts heading and bullet markers that follow other text on the same line, and treats markdown
 * as flattened once two such markers appear.
 */
package com.dordatro.desktop.core.agent.finalize

object FlattenedBlocks {
    const val ISSUE = "FLATTENED_BLOCKS"
    private const val MIN_MARKERS = 2

    private val MID_LINE_MARKER =
        Regex("""[^\n\s][ \t]+(?:#{1,6}[ \t]+\S|\*[ \t]{2,}\S)""")

    fun count(markdown: String): Int = MID_LINE_MARKER.findAll(markdown).count()

    fun isFlattened(markdown: String): Boolean = count(markdown) >= MIN_MARKERS
}
