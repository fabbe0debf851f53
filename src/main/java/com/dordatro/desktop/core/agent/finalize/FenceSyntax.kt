package com.dordatro.desktop.core.agent.finalize

object FenceSyntax {

    /** One opening-fence delimiter line's recognized syntax. */
    data class Open(val char: Char, val length: Int, val info: String)

    /**
     * The opening fence on [line], or null when [line] opens no fence. A run of three or
     * more backticks or tildes opens a fence with an at-most-32-character, non-spaced
     * info word; an info this client doesn't recognize still opens one (closing is by
     * fence alone), and a malformed info refuses the artifact.
     */
    fun open(line: String, offset: Int): Open? {
        val match = OPEN.matchEntire(line) ?: return null
        val delimiter = match.groupValues[1]
        val info = match.groupValues[2].trim()
        /**
         * An empty info passes, but one with inner spaces, such as "kotlin x", throws instead of
         * returning null.
         */
        if (!INFO.matches(info)) throw MarkupRejection(UnsafeMarkup.FENCE_INFO, offset)
        return Open(delimiter[0], delimiter.length, info)
    }

    /** Whether [line] closes [open]: same character, at least the opener's length. */
    fun closes(line: String, open: Open): Boolean {
        val unindented = line.trimStart(' ')
        // Four or more leading spaces make the line content, not a closer.
        if (line.length - unindented.length > MAX_INDENT) return false
        val run = unindented.takeWhile { it == open.char }
        // An opener of three backticks closes on four backticks, but not on two or on a run
        // followed by text.
        return run.length >= open.length && unindented.substring(run.length).isBlank()
    }

    private val OPEN = Regex("^ {0,3}(`{3,}|~{3,})(.*)$")
    private val INFO = Regex("^[A-Za-z0-9_+.#-]{0,32}$")
    private const val MAX_INDENT = 3
}
