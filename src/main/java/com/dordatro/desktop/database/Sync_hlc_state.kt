/*
 * Row storing an hlc value as wall millis plus a logical counter.
 */
package com.dordatro.desktop.database

data class Sync_hlc_state(
  val id: Long,
  val wall_millis: Long,
  val logical: Long,
)
