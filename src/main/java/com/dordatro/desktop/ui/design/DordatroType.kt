package com.dordatro.desktop.ui.design

import androidx.compose.material3.Typography
import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

// Centers text within its line height and keeps the leading on the first and
// last lines, the way CSS line-height behaves.
@JvmName("cssLinesOf")
internal fun cssLines(style: TextStyle): TextStyle =
    style.copy(
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

@Immutable
data class DordatroType(
    val display: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val reading: TextStyle,
    val excerpt: TextStyle,
    val caption: TextStyle,
    // Locator — tabular figures
    val locator: TextStyle,

    val pageTitle: TextStyle,
    val cardTitle: TextStyle,
    val question: TextStyle,
    val tab: TextStyle,
    val rowTitle: TextStyle,
    val lead: TextStyle,
    val meta: TextStyle,
    val preview: TextStyle,
    val sectionLabel: TextStyle,
    // Answer text with tabular figures
    val answer: TextStyle,
) {
    // Several Material slots share one style, and slots not named here keep Material's defaults.
    // locator, excerpt, answer and the other custom roles have no Material slot and are reached
    // only through DordatroType.
    fun toMaterialTypography(): Typography = Typography(
        displaySmall = display,
        headlineSmall = display,
        titleLarge = display,
        titleMedium = title,
        titleSmall = title,
        bodyLarge = reading,
        bodyMedium = body,
        bodySmall = caption,
        labelLarge = body,
        labelMedium = caption,
        labelSmall = caption,
    )

    /**
     * Variant where the serif styles (display, reading, excerpt, pageTitle,
     * cardTitle, question, tab, rowTitle, lead) use the sans family; answer
     * keeps its own family.
     */
    fun sansExceptAnswers(): DordatroType = copy(
        display = sansOnly(display),
        reading = sansOnly(reading),
        excerpt = sansOnly(excerpt),
        pageTitle = sansOnly(pageTitle),
        cardTitle = sansOnly(cardTitle),
        question = sansOnly(question),
        tab = sansOnly(tab),
        rowTitle = sansOnly(rowTitle),
        lead = sansOnly(lead),
    )

    // Only the family changes; weight, size, line height, letter spacing, the cssLines settings
    // and "tnum" carry over.
    private fun sansOnly(style: TextStyle): TextStyle =
        style.copy(fontFamily = DordatroFonts.sans)

    companion object {
        // Aliases to the shared DordatroFonts registry so internal style
        // definitions below stay concise.
        private val serif = DordatroFonts.serif
        // Styles already on sans are left untouched by sansExceptAnswers.
        private val sans = DordatroFonts.sans
        // serifSmall, serifLarge and serifDisplay back only lead, cardTitle and pageTitle, and
        // sansExceptAnswers replaces all three.
        private val serifSmall = DordatroFonts.serifSmall
        private val serifLarge = DordatroFonts.serifLarge
        private val serifDisplay = DordatroFonts.serifDisplay

        // Companion properties initialize in declaration order, so the font aliases above must
        // stay before default; moved below it, they would still be null when these styles are
        // built.
        val default: DordatroType = DordatroType(
            display = TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Medium,
                fontSize = 30.sp, lineHeight = 38.sp, letterSpacing = (-0.2).sp,
            ),
            title = TextStyle(
                fontFamily = sans, fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp, lineHeight = 20.sp,
            ),
            body = TextStyle(
                fontFamily = sans, fontWeight = FontWeight.Normal,
                fontSize = 13.sp, lineHeight = 18.sp,
            ),
            reading = TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Normal,
                fontSize = 17.sp, lineHeight = 26.sp,
            ),
            excerpt = TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Normal,
                fontSize = 14.sp, lineHeight = 20.sp,
            ),
            caption = TextStyle(
                fontFamily = sans, fontWeight = FontWeight.Medium,
                fontSize = 11.sp, lineHeight = 14.sp,
            ),
            locator = TextStyle(
                fontFamily = sans, fontWeight = FontWeight.Medium,
                fontSize = 12.sp, lineHeight = 16.sp,
                fontFeatureSettings = "tnum",
            ),
            pageTitle = cssLines(TextStyle(
                fontFamily = serifDisplay, fontWeight = FontWeight.Normal,
                fontSize = 32.sp, lineHeight = 35.sp, letterSpacing = (-0.3).sp,
            )),
            cardTitle = cssLines(TextStyle(
                fontFamily = serifLarge, fontWeight = FontWeight.Normal,
                fontSize = 21.sp, lineHeight = 26.sp, letterSpacing = (-0.2).sp,
            )),
            question = cssLines(TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Normal,
                fontSize = 19.sp, lineHeight = 26.sp,
            )),
            tab = cssLines(TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Normal,
                fontSize = 17.sp, lineHeight = 22.sp,
            )),
            rowTitle = cssLines(TextStyle(
                fontFamily = serif, fontWeight = FontWeight.Normal,
                fontSize = 16.5.sp, lineHeight = 22.sp,
            )),
            lead = cssLines(TextStyle(
                fontFamily = serifSmall, fontWeight = FontWeight.Normal,
                fontSize = 15.5.sp, lineHeight = 24.sp,
            )),
            meta = cssLines(TextStyle(
                fontFamily = sans, fontWeight = FontWeight.Normal,
                fontSize = 13.sp, lineHeight = 21.sp,
            )),
            preview = cssLines(TextStyle(
                fontFamily = sans, fontWeight = FontWeight.Normal,
                fontSize = 12.5.sp, lineHeight = 20.sp,
            )),
            sectionLabel = cssLines(TextStyle(
                fontFamily = sans, fontWeight = FontWeight.SemiBold,
                fontSize = 10.5.sp, lineHeight = 13.sp, letterSpacing = 1.15.sp,
            )),
            answer = cssLines(TextStyle(
                fontFamily = DordatroFonts.answer, fontWeight = FontWeight.Normal,
                fontSize = 15.sp, lineHeight = 24.sp,
                fontFeatureSettings = "tnum",
            )),
        )
    }
}

// Centered, untrimmed line box: a line's ink sits at the vertical center
// of its height, as it does in a CSS line box.
val CssLineBox = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Keeps Compose's text boxes symmetric so a line's ink sits at the visual
 * center of its height, exactly as a CSS line box does.
 */
fun TextStyle.cssLines(): TextStyle = copy(lineHeightStyle = CssLineBox)

// Optical-size (opsz) values for the serif text roles.
private const val SMALL_OPTICAL_SIZE = 14f

private const val LARGE_OPTICAL_SIZE = 22f

private const val PAGE_OPTICAL_SIZE = 32f

/** Optical size of the answer body. */
const val ANSWER_OPTICAL_SIZE = 15f

/**
 * Reading size sits between the answer body's 15 and the large 22, so the serif scale runs 14, 15,
 * 17, 22, 30, 32.
 */
private const val READING_OPTICAL_SIZE = 17f

private const val DISPLAY_OPTICAL_SIZE = 30f
