package com.dordatro.desktop.core.search.unit

/** Why a [LocatorQuery] could not be pinned to exactly one unit. */
enum class MaterializationFailure {
    REVISION_CHANGED,
    NO_UNITS,
    NOT_FOUND,
    /**
     * More than one unit matched, so no single unit could be chosen.
     */
    NOT_UNIQUE,
    SUMMARY,
}
