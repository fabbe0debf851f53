package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.settings.ExactProductFactKind

/**
 * When built by ExactProductFactResponder, format is never null for FORMAT_SUPPORT.
 */
data class ExactProductQuestion(
    val kind: ExactProductFactKind,
    /** Lowercased text of the pattern's first group, or null when it is absent or blank. */
    val format: String? = null,
)
