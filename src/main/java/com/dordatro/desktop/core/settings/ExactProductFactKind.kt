package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Kinds of product facts that have exact answers.
 */
@Serializable
enum class ExactProductFactKind {
    /**
     * Serialized by entry name, so renaming one changes its serialized form.
     */
    SUPPORTED_FORMATS,
    FORMAT_SUPPORT,
    SUPPORT_CONTACT,
    APP_VERSION
}
