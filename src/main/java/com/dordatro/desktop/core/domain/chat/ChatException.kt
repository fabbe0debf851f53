package com.dordatro.desktop.core.domain.chat

/** Thrown by chat commands; carries a structured [ChatError]. */
public class ChatException(
    public val error: ChatError,
    cause: Throwable? = null,
) : Exception("chat operation failed: ${error.code}", cause)
