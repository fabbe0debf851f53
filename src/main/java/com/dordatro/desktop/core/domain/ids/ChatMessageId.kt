/*
 * Keeps this id type apart from plain strings; random() uses a random UUID.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class ChatMessageId(val value: String) {

    companion object {
        fun random(): ChatMessageId = ChatMessageId(UUID.randomUUID().toString())
    }
}
