package com.dordatro.desktop.core.domain.knowledge

/**
 * Distinguishes how a summary's text was derived.
 */
enum class SummaryMethod { LEXRANK, MEDOID, PROXY_LLM }
