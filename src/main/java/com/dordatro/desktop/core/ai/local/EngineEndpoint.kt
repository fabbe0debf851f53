package com.dordatro.desktop.core.ai.local

/** Connection details of a local engine. */
data class EngineEndpoint(val baseUrl: String, val apiKey: String)
