package com.dordatro.desktop.core.search.assemble

/** A 1-based citation label, displayed as e.g. `S1`. */
@JvmInline
value class CitationLabel(val index: Int) {
    init {
        // Zero or negative indices throw IllegalArgumentException, so "S0" never displays.
        require(index >= 1) { "citation labels are 1-based" }
    }

    val display: String get() = "S$index"
}
