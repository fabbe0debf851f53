package com.dordatro.desktop.core.ai

/** Shared HTTP timeout defaults for AI provider clients. */
object AIHttpDefaults {
    /** 10 s to establish the connection. */
    const val CONNECT_TIMEOUT_MILLIS = 10_000L
    /** 5 min total request timeout. */
    const val REQUEST_TIMEOUT_MILLIS = 300_000L
}
