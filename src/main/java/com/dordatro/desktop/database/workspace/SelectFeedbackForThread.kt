/*
 * Immutable row with the same four fields and types as SelectFeedbackForMessage, where only reason
 * may be null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectFeedbackForThread(
  public val message_id: String,
  public val feedback_id: String,
  public val rating: String,
  public val reason: String?,
)
