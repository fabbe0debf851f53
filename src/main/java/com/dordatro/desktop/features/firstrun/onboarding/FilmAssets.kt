package com.dordatro.desktop.features.firstrun.onboarding

/**
 * Loader for the bundled onboarding artwork: a per-theme motion WebP plus its
 * still image.
 */
object FilmAssets {
    private const val LIGHT = "onboarding/film-light.webp"
    private const val DARK = "onboarding/film-dark.webp"

    /** The themed motion WebP, or null where it can't be read. */
    fun load(dark: Boolean): ByteArray? = read(if (dark) DARK else LIGHT)

    /** The still poster (`<variant>-still.png` beside the motion WebP), or null
     * where it can't be read. */
    fun loadStill(dark: Boolean): ByteArray? {
        val motion = if (dark) DARK else LIGHT
        // Example: onboarding/film-dark.webp becomes onboarding/film-dark-still.png. Every ".webp"
        // is replaced, so it must appear only as the extension.
        return read(motion.replace(".webp", "-still.png"))
    }

    /**
     * A missing resource yields null; use closes the stream.
     */
    private fun read(path: String): ByteArray? =
        FilmAssets::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
}
