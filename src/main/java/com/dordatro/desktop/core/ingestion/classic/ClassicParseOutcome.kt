package com.dordatro.desktop.core.ingestion.classic

/** The result of parsing a Classic-export file, before anything is imported from it. */
sealed interface ClassicParseOutcome {
    /**
     * The export may list no brains; its ended flag is false when the file stops without the end
     * marker.
     */
    data class Parsed(val export: ClassicExport) : ClassicParseOutcome

    /** No Classic header — this is not a Classic export, regardless of what it contains. */
    data object NotAnExport : ClassicParseOutcome

    /**
     * A `# Dordatro Classic export v<N>` header other than version 1, seen before the version 1
     * header; the file is refused whole.
     */
    data object NewerVersion : ClassicParseOutcome

    /** The file exceeds a hard limit. */
    data class TooBig(val limit: Limit) : ClassicParseOutcome {
        enum class Limit { TEXT, BRAINS, PATHS }
    }
}
