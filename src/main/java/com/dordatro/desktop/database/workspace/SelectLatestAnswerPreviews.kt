/*
 * Immutable row pairing a thread_id string with a preview string that is never null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectLatestAnswerPreviews(
  public val thread_id: String,
  public val preview: String,
)
