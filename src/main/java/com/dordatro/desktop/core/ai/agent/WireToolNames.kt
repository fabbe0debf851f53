package com.dordatro.desktop.core.ai.agent

/**
 * Swaps each dot for "__" and back, e.g. "fs.read" becomes "fs__read".
 */
object WireToolNames {
    private const val DOT = "."
    private const val WIRE_DOT = "__"

    fun encode(name: String): String = name.replace(DOT, WIRE_DOT)
    /**
     * Any "__" already in a name also decodes to a dot.
     */
    fun decode(wireName: String): String = wireName.replace(WIRE_DOT, DOT)

    fun encodeMentions(text: String, names: List<String>): String {
        var out = text
        // Longest names first so a shorter name that is a prefix of a longer one can never
        // partially rewrite the longer name's occurrence.
        names.filter { it.contains(DOT) }.sortedByDescending { it.length }.forEach { name ->
            out = out.replace(name, encode(name))
        }
        return out
    }
}
