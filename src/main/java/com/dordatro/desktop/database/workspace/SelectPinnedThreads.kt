package com.dordatro.desktop.database.workspace

/**
 * A pinned thread with its alias, the epoch millis of its latest message, the brain it was pinned
 * under and the brain of its current scope.
 */
public data class SelectPinnedThreads(
  public val thread_id: String,
  public val thread_alias: String?,
  public val latest_message_at: Long?,
  public val origin_brain_id: String,
  public val current_scope_brain_id: String?,
)
