/*
 * Enumerates three column kinds: number, period and text.
 */
package com.dordatro.desktop.ui.components

enum class ColumnKind {
    NUMBER,
    PERIOD,
    TEXT,
}
