package com.dordatro.desktop.core.agent.tools.knowledge

/**
 * Table of contents following.
 *
 * Recognises table-of-contents entries among a document's text units and
 * follows each entry to the units its label leads to. A unit is an entry when
 * its normalized key is a prefix of exactly one later key, and it stands in a
 * run of such entries whose targets keep the listing's order.
 */
class ContentsEntryFollower(private val texts: List<String>) {

    val size: Int get() = texts.size
    fun key(index: Int): String = keys[index]

    /**
     * Keys are built once, at the same positions as texts; key, targets and later all index into
     * this list.
     */
    private val keys = texts.map(::normalize)

    /**
     * For each key, the later unit it is the unique prefix of; null when its
     * length is outside [ENTRY_CHARS] or it prefixes no later key or several.
     */
    private val targets: List<Int?> by lazy {
        // Only keys of 8 to 120 characters are tried, so very short lines and long paragraphs
        // never get a target.
        keys.mapIndexed { index, key ->
            if (key.length in ENTRY_CHARS) later(key, index) else null
        }
    }

    /** Units that are the target of some entry. */
    private val targeted: Set<Int> by lazy { targets.filterNotNullTo(HashSet()) }

    fun target(index: Int): Int? = targets.getOrNull(index)

    /** Is *this* line one entry of a table of contents? It needs a target of
     *  its own and at least two neighbouring entries, those before it pointing
     *  earlier and those after it pointing later. */
    fun listed(index: Int): Boolean {
        val own = target(index) ?: return false
        // getOrNull treats neighbours past either end as absent instead of throwing; two of the
        // four nearby units must have targets.
        val before = listOf(index - LIST_NEIGHBOURS, index - 1)
            .mapNotNull { target(it) }
        val after = listOf(index + 1, index + LIST_NEIGHBOURS)
            .mapNotNull { target(it) }
        return before.size + after.size >= LIST_NEIGHBOURS &&
            // The neighbours' targets must keep the listing's order.
            before.all { it < own } && after.all { it > own }
    }

    /**
     * The consecutive units the entry at [index] leads to, starting at its
     * target: at most [FOLLOW_UNITS] of them, stopping before the target of
     * another entry and before [FOLLOW_CHARS] characters would be exceeded
     * (the first unit is always kept). Empty when [index] is not a listed
     * entry.
     */
    fun follow(index: Int): List<Int> {
        if (index !in texts.indices || !listed(index)) return emptyList()
        val first = target(index) ?: return emptyList()
        var at = first
        var chars = 0
        val out = mutableListOf<Int>()
        // The first unit is kept even if it alone exceeds the budget. Example: lengths 500, 600,
        // 200 give two units, since 1,100 fits in 1,200 and 1,300 does not.
        while (at < texts.size && out.size < FOLLOW_UNITS &&
            (at == first || at !in targeted) &&
            (out.isEmpty() || chars + texts[at].length <= FOLLOW_CHARS)
        ) {
            out += at
            chars += texts[at].length
            at++
        }
        return out
    }

    private fun later(key: String, after: Int): Int? {
        var found: Int? = null
        for (j in after + 1 until keys.size) {
            val k = keys[j]
            // startsWith also accepts an equal key, so a later repeat of the same line counts as a
            // target.
            if (k.length < key.length || !k.startsWith(key)) continue
            if (found != null) return null  // label is not unique: do not guess
            found = j
        }
        return found
    }

    companion object {
        const val MIN_ENTRY_CHARS = 8
        const val MAX_ENTRY_CHARS = 120

        /** Key lengths that can be a contents entry. */
        val ENTRY_CHARS = MIN_ENTRY_CHARS..MAX_ENTRY_CHARS

        /** Most units followed from one entry. */
        const val FOLLOW_UNITS = 4

        /** Character budget for the units followed from one entry. */
        const val FOLLOW_CHARS = 1_200

        /** Neighbours checked on each side; also the run length required. */
        const val LIST_NEIGHBOURS = 2

        private val SPACE = Regex("\\s+")

        /** Trailing leader (spaces, dots, middle dots, ellipses) and a page
         *  number of up to four digits. */
        private val LEADER = Regex("[\\s.·…]*\\d{0,4}$")

        /**
         * Example: "  Introduction ..... 7 " normalizes to "introduction".
         */
        fun normalize(text: String): String =
            text.trim().replace(SPACE, " ").lowercase()
                .replace(LEADER, "").trimEnd('.', ' ')
    }
}
