package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Help/localisation settings persisted in the app config.
 *
 * @property baseLocale base UI locale as a BCP 47 language tag (e.g. "en", "uk",
 *   "zh-Hans"). Defaults to English.
 */
@Serializable
data class HelpConfig(
    val baseLocale: String = "en",
) {
    /**
     * Returns true when [baseLocale] is a well-formed language tag.
     */
    fun isValid(): Boolean = BCP47_LOCALE_TAG.matches(baseLocale)

    /**
     * The pattern is case-sensitive and anchored at both ends, so "EN", "en_US" and "en-" all fail
     * isValid.
     */
    companion object {
        // Language subtag of 2-3 lowercase letters, followed by any number of
        // alphanumeric subtags of 2-8 characters (e.g. zh-Hans).
        private val BCP47_LOCALE_TAG = Regex("""^[a-z]{2,3}(?:-[A-Za-z0-9]{2,8})*$""")
    }
}
