/*
 * Immutable row pairing a Long generation value with a Boolean ready flag, both non-null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectGeneration(
  public val generation: Long,
  public val ready: Boolean,
)
