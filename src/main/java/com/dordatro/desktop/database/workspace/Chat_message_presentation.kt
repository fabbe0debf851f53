/*
 * Row holding a message's document text tagged with a schema version.
 */
package com.dordatro.desktop.database.workspace

data class Chat_message_presentation(
    val message_id: String,
    val schema_version: Long,
    val document: String,
)
