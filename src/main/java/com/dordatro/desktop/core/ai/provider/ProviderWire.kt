package com.dordatro.desktop.core.ai.provider

/** Wire shapes the transport layer understands. */
enum class ProviderWire {
    /**
     * This is the only shape, so a `when` over this enum must handle any added entry.
     */
    OPENAI_CHAT_COMPLETIONS,
}
