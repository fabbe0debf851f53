/*
 * Tagged cell value: a Long period, text, an exact BigDecimal number, or Missing when absent.
 */
package com.dordatro.desktop.ui.components

import java.math.BigDecimal

sealed interface CellKey {
  data class Period(
    val value: Long,
  ) : CellKey

  data class Text(
    val value: String,
  ) : CellKey

  data class Number(
    val value: BigDecimal,
  ) : CellKey

  data object Missing : CellKey
}
