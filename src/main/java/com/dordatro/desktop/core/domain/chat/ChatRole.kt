/*
 * Renaming a constant changes the value that is stored for it.
 */
package com.dordatro.desktop.core.domain.chat

/** Who wrote a chat message; stored by its exact enum name. */
enum class ChatRole {
    USER,
    ASSISTANT,
}
