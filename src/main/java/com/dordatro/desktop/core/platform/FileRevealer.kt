package com.dordatro.desktop.core.platform

/**
 * Reveals a persisted file in the OS file manager (e.g. Finder's `open -R`).
 *
 * Takes a plain string path. [reveal] should not throw — failure paths are
 * surfaced as a structured [RevealOutcome].
 */
interface FileRevealer {
    /** Highlights [path] in the OS file manager. */
    fun reveal(path: String): RevealOutcome

    /**
     * Opens [path] with the OS default app — unlike [reveal], which only shows the
     * file in its containing folder. Same [RevealOutcome] mapping as [reveal].
     * Defaults to [RevealOutcome.FAILED].
     */
    fun open(path: String): RevealOutcome = RevealOutcome.FAILED
}
