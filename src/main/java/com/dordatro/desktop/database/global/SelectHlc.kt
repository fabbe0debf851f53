/*
 * Carries the two columns that the default selectHlc mapper returns.
 */
package com.dordatro.desktop.database.global

public data class SelectHlc(
  public val wall_millis: Long,
  public val logical: Long,
)
