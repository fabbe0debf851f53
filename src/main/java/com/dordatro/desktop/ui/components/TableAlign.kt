package com.dordatro.desktop.ui.components

/** Column alignment for structured data tables. */
enum class TableAlign {
    /**
     * NONE is a separate value from START, not an alias for it.
     */
    NONE, START, CENTER, END
}
