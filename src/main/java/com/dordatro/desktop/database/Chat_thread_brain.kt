/*
 * Links a chat thread to a brain, with a numeric position for that pairing.
 */
package com.dordatro.desktop.database

data class Chat_thread_brain (
  val thread_id: String,
  val brain_id: String,
  val position: Long
)
