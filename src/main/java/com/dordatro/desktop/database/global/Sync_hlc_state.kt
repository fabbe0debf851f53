/*
 * Holds one row's id, wall_millis and logical values as Long fields.
 */
package com.dordatro.desktop.database.global

public data class Sync_hlc_state(
  public val id: Long,
  public val wall_millis: Long,
  public val logical: Long,
)
