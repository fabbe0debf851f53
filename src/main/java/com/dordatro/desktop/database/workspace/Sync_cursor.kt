/*
 * Holds a single cursor row that pairs an id with the last server sequence number.
 */
package com.dordatro.desktop.database.workspace

public data class Sync_cursor(
  public val id: Long,
  public val last_server_seq: Long,
)
