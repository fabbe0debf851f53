package com.dordatro.desktop.ui.components

import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Round-increment y-axis scale. */
internal object ChartScale {
  /**
   * Rounds down to 1, 2 or 5 times a power of ten: 37 gives 20, 0.7 gives 0.5. Needs raw above
   * zero.
   */
  fun niceStep(raw: Double): Double {
    val pow10 = 10.0.pow(floor(log10(raw)))
    val fraction = raw / pow10
    return when {
      fraction >= FIVE -> FIVE * pow10
      fraction >= TWO -> TWO * pow10
      else -> pow10
    }
  }

  /** Tick text with precision taken from the step. */
  fun tickText(
    value: Double,
    step: Double,
  ): String {
    // Fraction digits from the step's magnitude, kept within 0..3.
    val decimals = (-floor(log10(step)).toInt()).coerceIn(0, 3)
    // A step of 0.25 gives one decimal.
    val text = String.format(Locale.ROOT, "%.${decimals}f", value)
    // A tiny negative value formats as "-0"; show it as 0.
    return if (text == "-0") "0" else text
  }

  private const val TWO = 2.0
  private const val FIVE = 5.0
  private const val TEN = 10.0
}
