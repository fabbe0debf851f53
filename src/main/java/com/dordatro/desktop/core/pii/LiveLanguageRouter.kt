package com.dordatro.desktop.core.pii

/**
 * A router that reads the current [LanguageRouter] on every call, falling
 * back to [NoLanguageRouter] when there is none.
 */
class LiveLanguageRouter(
    private val current: () -> LanguageRouter?,
) : LanguageRouter {
    /**
     * current() is read on each call, so a router swapped in later takes effect at once.
     */
    private val router: LanguageRouter get() = current() ?: NoLanguageRouter

    override fun detect(sampleTexts: List<String>): DetectedLanguage? = router.detect(sampleTexts)
    override fun isSupported(code: String): Boolean = router.isSupported(code)
}
