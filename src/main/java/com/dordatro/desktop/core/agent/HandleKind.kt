package com.dordatro.desktop.core.agent

/**
 * Coarse handle-kind summary: the single kind shared by all given
 * handles, MIXED when they differ, NONE when there are none.
 */
object HandleKind {

    const val SOURCE = "SOURCE"
    const val UNIT = "UNIT"
    const val LABEL = "LABEL"
    const val SPAN = "SPAN"
    const val OTHER = "OTHER"
    const val MIXED = "MIXED"
    const val NONE = "NONE"

    fun of(values: List<String>): String {
        val kinds = values.map { v ->
            when {
                // Each shape starts with a different prefix, so at most one pattern can match any
                // value.
                SOURCE_SHAPE.matches(v) -> SOURCE
                UNIT_SHAPE.matches(v) -> UNIT
                LABEL_SHAPE.matches(v) -> LABEL
                SPAN_SHAPE.matches(v) -> SPAN
                else -> OTHER
            }
        }.distinct()
        // Counts distinct kinds after classification. For example, ["src_1", "src_22"] gives
        // SOURCE, ["src_1", "u_2"] gives MIXED, and an empty list gives NONE.
        return when (kinds.size) {
            0 -> NONE
            1 -> kinds.single()
            else -> MIXED
        }
    }

    private val SOURCE_SHAPE = Regex("^src_\\d{1,6}$")
    private val UNIT_SHAPE = Regex("^u_\\d{1,6}$")
    private val LABEL_SHAPE = Regex("^S\\d{1,4}$")
    private val SPAN_SHAPE = Regex("^h[0-9a-z_]{1,12}$")
}
