/*
 * Row linking a document to a thread, with a position value.
 */
package com.dordatro.desktop.database.workspace

data class Chat_thread_document_filter(
    val thread_id: String,
    val document_id: String,
    val position: Long,
)
