package com.dordatro.desktop.core.ai.provider

/** One chat model a provider lists: its id as the API takes it and a name to show. */
data class ModelChoice(
    val id: String,
    val name: String,
)
