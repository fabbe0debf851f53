package com.dordatro.desktop.core.agent

/**
 * The packaged dynamic block the compiler hands back. [droppedSections] names the sections that were cut;
 * empty when nothing was dropped. [overCap] is carried beside it as a separate flag.
 */
public data class RuntimeBlock(
    val text: String,
    val bytes: Int,
    val droppedSections: List<String>,
    val overCap: Boolean = false,
) {
    /** True when any section was dropped. */
    public val truncated: Boolean get() = droppedSections.isNotEmpty()
}
