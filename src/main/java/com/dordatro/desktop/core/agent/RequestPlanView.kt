package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

/** Serializable view of a planned request. */
@Serializable
data class RequestPlanView(
    val kind: String,
    val standaloneQuestion: String,
    val answerLanguage: String,
    val requestedParts: List<String> = emptyList(),
    val searchQuery: String? = null,
    val priorAnswerItem: String? = null,
    val planFingerprint: String,
    val schemaVersion: Int,
)
