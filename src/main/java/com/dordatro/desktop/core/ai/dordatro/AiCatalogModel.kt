/*
 * Holds one catalog model's token limits, capability flags and optional revision, tokenizer and
 * price figures as an immutable value.
 */
package com.dordatro.desktop.core.ai.dordatro

/**
 * Only the two token limits must be given; flags default to false and the rest to null.
 */
data class AiCatalogModel(
    val maxInputTokens: Int,
    val maxOutputTokens: Int,
    val nativeToolUse: Boolean = false,
    val parallelToolCalls: Boolean = false,
    val strictFinishSchema: Boolean = false,
    val richPresentation: Boolean = false,
    val catalogRevision: Long? = null,
    val tokenizerAsciiBytesPerToken: Double? = null,
    val tokenizerOtherBytesPerToken: Double? = null,
    val inputPriceMicros: Long? = null,
    val outputPriceMicros: Long? = null,
)
