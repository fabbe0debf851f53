/*
 * Immutable row pairing a language string with a Long documents value, both non-null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectLanguageMixForBrain(
  public val language: String,
  public val documents: Long,
)
