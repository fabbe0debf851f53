/*
 * Typed string wrapper whose random() builds one from a random UUID.
 */
package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class ChatTurnId(val value: String) {

    companion object {
        fun random(): ChatTurnId = ChatTurnId(UUID.randomUUID().toString())
    }
}
