package com.dordatro.desktop.core.ai.local

import kotlinx.serialization.Serializable

/** Identifier of a local model. */
@JvmInline
@Serializable
value class LocalModelId(val value: String)
