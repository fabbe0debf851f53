package com.dordatro.desktop.core.pii

/**
 * Language routing for the PII detection pipeline.
 *
 * [detect] returns the detected language; whether models run for that
 * language is answered separately by [isSupported].
 */
interface LanguageRouter {
    /**
     * Detect the dominant language of [sampleTexts]. Returns `null` when the
     * language cannot be determined.
     */
    fun detect(sampleTexts: List<String>): DetectedLanguage?

    /**
     * Whether a model exists for [code].
     */
    fun isSupported(code: String): Boolean
}
