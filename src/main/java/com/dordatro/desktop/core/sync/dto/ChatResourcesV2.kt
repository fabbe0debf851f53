/*
 * Defines the shared JSON codec, which skips unknown keys when decoding, plus the supported
 * scope-kind strings and chat resource versions.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.json.Json

internal val codec = Json { ignoreUnknownKeys = true }

const val SCOPE_KIND_BRAIN = "BRAIN"

const val SCOPE_KIND_NO_KNOWLEDGE_SCOPE = "NO_KNOWLEDGE_SCOPE"

val SUPPORTED_SCOPE_KINDS: Set<String> = setOf(SCOPE_KIND_BRAIN, SCOPE_KIND_NO_KNOWLEDGE_SCOPE)

val SUPPORTED_CHAT_RESOURCE_VERSIONS: Set<Int> = setOf(1, 2)
