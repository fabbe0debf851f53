/*
 * Row linking a thread to a brain, with a position value.
 */
package com.dordatro.desktop.database.workspace

data class Chat_thread_brain(
    val thread_id: String,
    val brain_id: String,
    val position: Long,
)
