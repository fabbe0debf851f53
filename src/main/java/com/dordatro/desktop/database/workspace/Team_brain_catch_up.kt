/*
 * Holds one brain's catch-up row; only caught_up_access_version may be null.
 */
package com.dordatro.desktop.database.workspace

public data class Team_brain_catch_up(
  public val brain_id: String,
  public val seen_access_version: Long,
  public val caught_up_access_version: Long?,
  public val next_after: Long,
  public val through_server_seq: Long,
)
