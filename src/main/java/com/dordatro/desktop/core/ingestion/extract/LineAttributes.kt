package com.dordatro.desktop.core.ingestion.extract

/**
 * Visual attributes of a source line. [baseFamily] is the lower-cased font name
 * with any `abcdef+` subset tag and anything from the first `-` (e.g. `-Bold`)
 * removed, with spaces stripped.
 */
internal data class LineAttributes(
    val fontSizePt: Float,
    val fontName: String,
) {
    private val lowerName = fontName.lowercase()

    val isBold: Boolean = lowerName.contains("bold")

    val isItalic: Boolean = lowerName.contains("italic") || lowerName.contains("oblique")

    val baseFamily: String =
        lowerName
            .replace(SUBSET_TAG_REGEX, "")
            .substringBefore('-')
            .replace(" ", "")

    private companion object {
        // Applied to the lower-cased name, e.g. "ABCDEF+Arial-Bold" becomes "arial-bold", then
        // baseFamily "arial".
        val SUBSET_TAG_REGEX = Regex("^[a-z]{6}\\+")
    }
}
