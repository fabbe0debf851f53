package com.dordatro.desktop.core.domain.knowledge

/**
 * Scope of a summary: a single section, or the whole document.
 */
enum class SummaryLevel { SECTION, DOCUMENT }
