/*
 * Role of a message's author in an AI conversation, one of three.
 */
package com.dordatro.desktop.core.ai

enum class AIMessageRole {
    SYSTEM,
    USER,
    ASSISTANT
}
