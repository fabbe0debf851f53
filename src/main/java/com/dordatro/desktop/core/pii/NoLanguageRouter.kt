package com.dordatro.desktop.core.pii

/**
 * A router that detects no language and supports none.
 */
object NoLanguageRouter : LanguageRouter {
    /**
     * Null means no language was found.
     */
    override fun detect(sampleTexts: List<String>): DetectedLanguage? = null

    /**
     * Every code is reported as unsupported.
     */
    override fun isSupported(code: String): Boolean = false
}
