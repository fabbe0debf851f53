package com.dordatro.desktop.ui.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle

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
