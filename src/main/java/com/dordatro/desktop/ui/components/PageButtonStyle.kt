package com.dordatro.desktop.ui.components

/**
 * Variant selector for a page button; entries carry no data of their own.
 */
enum class PageButtonStyle {
    Primary,
    Secondary,
    Quiet
}
