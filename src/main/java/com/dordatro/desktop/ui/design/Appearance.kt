package com.dordatro.desktop.ui.design

// The user's appearance preference. `System` follows the OS dark/light setting; `Light` / `Dark` force a fixed mode.
enum class Appearance {
    /**
     * fromName matches entry names exactly, so renaming an entry makes old names resolve to
     * System.
     */
    System, Light, Dark;

    companion object {
        val default: Appearance = System

        /** Lookup by name; an unknown or absent name falls back to [default] (`System`). */
        fun fromName(name: String?): Appearance = entries.firstOrNull { it.name == name } ?: default
    }
}
