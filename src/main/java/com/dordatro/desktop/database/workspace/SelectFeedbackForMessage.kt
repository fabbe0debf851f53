/*
 * Immutable row holding message_id, feedback_id and rating strings, plus a reason that is the only
 * nullable field.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectFeedbackForMessage(
  public val message_id: String,
  public val feedback_id: String,
  public val rating: String,
  public val reason: String?,
)
