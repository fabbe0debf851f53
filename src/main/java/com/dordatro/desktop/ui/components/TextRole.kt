package com.dordatro.desktop.ui.components

/** Type-scale roles of the design system; text picks a role instead of a raw font size. */
enum class TextRole {
    /**
     * An exhaustive `when` over TextRole must handle any added role.
     */
    Display, Title, Body, Reading, Excerpt, Caption, Locator
}
