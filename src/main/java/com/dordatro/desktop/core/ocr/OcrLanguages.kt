package com.dordatro.desktop.core.ocr

import java.util.Locale

/**
 * Mapping from the OS locale to the Tesseract traineddata code. The primary
 * language is auto-detected; `eng` is always added as a fallback.
 */
object OcrLanguages {
    const val DEFAULT = "eng"

    /** ISO 639-1 language (optionally `-script` qualified) → Tesseract code. */
    private val BY_LOCALE: Map<String, String> = mapOf(
        "en" to "eng",
        "de" to "deu",
        "fr" to "fra",
        "es" to "spa",
        "it" to "ita",
        "pt" to "por",
        "nl" to "nld",
        "sv" to "swe",
        "da" to "dan",
        "fi" to "fin",
        "nb" to "nor",
        "nn" to "nor",
        "no" to "nor",
        "pl" to "pol",
        "cs" to "ces",
        "ru" to "rus",
        "uk" to "ukr",
        "tr" to "tur",
        "el" to "ell",
        "he" to "heb",
        "ar" to "ara",
        "fa" to "fas",
        "hi" to "hin",
        "ta" to "tam",
        "te" to "tel",
        "kn" to "kan",
        "ml" to "mal",
        "bn" to "ben",
        "gu" to "guj",
        "mr" to "mar",
        "pa" to "pan",
        "th" to "tha",
        "vi" to "vie",
        "id" to "ind",
        "ms" to "msa",
        "ja" to "jpn",
        "ko" to "kor",
        "zh-hans" to "chi_sim",
        "zh-hant" to "chi_tra",
        "zh" to "chi_sim",
        "sr-latn" to "srp_latn",
        "sr" to "srp",
    )

    /**
     * Tesseract code for [locale], or null when the language has no known
     * mapping.
     */
    fun forLocale(locale: Locale): String? {
        val language = locale.language.lowercase()
        // Locale.ROOT and other locales without a language have no mapping.
        if (language.isEmpty()) return null
        // Locale scripts are title case ("Hant"), so the script is lowercased to match keys like
        // "zh-hant".
        val script = locale.script.lowercase()
        if (script.isNotEmpty()) {
            // The script-qualified entry wins over the bare language: zh with script Hant gives
            // chi_tra, while zh without a script gives chi_sim.
            BY_LOCALE["$language-$script"]?.let { return it }
        }
        return BY_LOCALE[language]
    }

    /**
     * Default language list: the detected locale language first, `eng` as
     * fallback. Duplicates collapse; without detection this is just ["eng"].
     */
    fun defaultsFor(locale: Locale = Locale.getDefault()): List<String> {
        val detected = forLocale(locale)
        // German gives ["deu", "eng"]; English or an unmapped language gives ["eng"].
        return if (detected == null || detected == DEFAULT) listOf(DEFAULT) else listOf(detected, DEFAULT)
    }

    /** Whether [code] has a known model checksum. */
    fun isSupported(code: String): Boolean = code in OcrAssets.EXPECTED_SHA256
}
