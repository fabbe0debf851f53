package com.dordatro.desktop.ui.design

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * The type families. [serif] and the optical families use Newsreader; [answer] uses Source Serif 4 and its
 * italic. Both are bundled variable fonts, set through their weight and optical-size (`opsz`) axes.
 * [sans] is the platform default family.
 */
object DordatroFonts {
    /**
     * This is the OpenType optical-size axis tag and must match the tag in the font files exactly.
     */
    private const val OPTICAL_SIZE_AXIS = "opsz"
    private const val NEWSREADER = "fonts/Newsreader-Variable.ttf"
    private const val SOURCE_SERIF = "fonts/SourceSerif4-Variable.ttf"
    private const val SOURCE_SERIF_ITALIC = "fonts/SourceSerif4-Italic-Variable.ttf"

    /** Newsreader at the given [opticalSize]; weight comes from [FontWeight]. */
    private fun newsreader(weight: FontWeight, opticalSize: Float): Font = variable(NEWSREADER, weight, FontStyle.Normal, opticalSize)

    /**
     * Source Serif is always set at optical size 15. The italic is a separate file, picked by
     * style.
     */
    private fun sourceSerif(weight: FontWeight, style: FontStyle): Font =
        variable(if (style == FontStyle.Italic) SOURCE_SERIF_ITALIC else SOURCE_SERIF, weight, style, opticalSize = 15f)

    /**
     * The weight is given both as the Font's matching weight and on the wght axis, so a SemiBold
     * request (600) also renders at 600.
     */
    private fun variable(resource: String, weight: FontWeight, style: FontStyle, opticalSize: Float): Font =
        Font(resource, weight, style, FontVariation.Settings(FontVariation.weight(weight.weight), FontVariation.Setting(OPTICAL_SIZE_AXIS, opticalSize)))

    /** Sans UI text: the platform default family. */
    val sans: FontFamily = FontFamily.Default

    /** Editorial display/heading/chrome face (Newsreader) — normal/medium/semibold. */
    val serif: FontFamily = FontFamily(
        newsreader(FontWeight.Normal, opticalSize = 17f),
        newsreader(FontWeight.Medium, opticalSize = 30f),
        newsreader(FontWeight.SemiBold, opticalSize = 17f),
    )

    /**
     * All three weights share one optical size here. serif instead sets Medium at 30 for headings.
     */
    private fun opticalFamily(opticalSize: Float): FontFamily = FontFamily(
        newsreader(FontWeight.Normal, opticalSize),
        newsreader(FontWeight.Medium, opticalSize),
        newsreader(FontWeight.SemiBold, opticalSize),
    )

    /** Newsreader families at one fixed optical size each, in normal/medium/semibold. */
    val serifSmall: FontFamily = opticalFamily(opticalSize = 14f)
    /**
     * The optical sizes run 14, 22 and 32 from small to display.
     */
    val serifLarge: FontFamily = opticalFamily(opticalSize = 22f)
    val serifDisplay: FontFamily = opticalFamily(opticalSize = 32f)

    /**
     * The long-form reading face — Source Serif 4 variable and its italic, in normal and semibold.
     */
    val answer: FontFamily = FontFamily(
        sourceSerif(FontWeight.Normal, FontStyle.Normal),
        sourceSerif(FontWeight.SemiBold, FontStyle.Normal),
        sourceSerif(FontWeight.Normal, FontStyle.Italic),
        sourceSerif(FontWeight.SemiBold, FontStyle.Italic),
    )
}
