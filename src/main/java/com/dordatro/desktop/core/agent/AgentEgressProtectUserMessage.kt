package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentMessage

/** Protects a user message's content through [protectUser]. */
internal suspend fun AgentEgress.protectUserMessage(message: AgentMessage.User, index: Int): AgentMessage.User =
    message.copy(content = protectUser(message.content, "messages[$index]"))
