/*
 * Holds the serializable settings for scrubbing personal data from text: the languages that apply,
 * a score threshold, an idle timeout in seconds, a model variant, switches for organizations and
 * name splitting, regex patterns and a label-to-category map. The companion's pattern list and
 * label map serve as constructor defaults, so a config built without those fields gets the shipped
 * set. validate reports every broken rule, not just the first, and returns an empty list when all
 * rules hold.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/** PII scrub configuration. */
@Serializable
data class PiiConfig(
    val supportedLanguages: List<String> = listOf("en", "de", "es", "fr", "hi", "ja", "zh"),
    val minScore: Double = 0.3,
    val sessionIdleSeconds: Int = 60,
    val modelVariant: PiiModelVariant = PiiModelVariant.INT8,
    val hideOrganizations: Boolean = false,
    val splitPersonNames: Boolean = true,
    val patterns: List<PiiPatternConfig> = DEFAULT_PATTERNS,
    val labelMap: Map<String, String> = DEFAULT_LABEL_MAP,
) {
    /**
     * Each check runs on its own, so minScore 1.5 with sessionIdleSeconds -1 yields two errors,
     * score first, then idle.
     */
    fun validate(): List<ConfigError> = buildList {
        if (supportedLanguages.any { it.isBlank() }) add(ConfigError.KnowledgePiiLanguageBlank)
        // Both bounds are inclusive, so 0.0 and 1.0 pass.
        if (minScore < 0.0 || minScore > 1.0) add(ConfigError.KnowledgePiiScoreInvalid)
        // Zero passes; only negative values are errors.
        if (sessionIdleSeconds < 0) add(ConfigError.KnowledgePiiIdleNegative)
        // Only blank category or regex text is rejected; the regex is not compiled here and the
        // validator field is not checked.
        if (patterns.any { it.category.isBlank() || it.regex.isBlank() }) {
            add(ConfigError.KnowledgePiiPatternBlank)
        }
    }

    companion object {
        // Shipped-default regex patterns, each with its category and checksum validator.
        val DEFAULT_PATTERNS: List<PiiPatternConfig> = listOf(
            PiiPatternConfig("EMAIL", """\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b""", "NONE"),
            PiiPatternConfig("URL", """\bhttps?://[^\s<>\"\']*[^\s<>\"\'.,;:!?)\]]""", "NONE"),
            PiiPatternConfig(
                "IP_ADDRESS",
                """\b(?:(?:25[0-5]|2[0-4]\d|1?\d?\d)\.){3}(?:25[0-5]|2[0-4]\d|1?\d?\d)\b""",
                "NONE",
            ),
            PiiPatternConfig("CREDIT_CARD", """\b(?:\d[ -]?){12,18}\d\b""", "LUHN"),
            PiiPatternConfig("AADHAAR", """\b[2-9]\d{3}[ -]?\d{4}[ -]?\d{4}\b""", "VERHOEFF"),
            PiiPatternConfig("PAN", """\b[A-Z]{5}\d{4}[A-Z]\b""", "NONE"),
            PiiPatternConfig("IFSC", """\b[A-Z]{4}0[A-Z0-9]{6}\b""", "NONE"),
            PiiPatternConfig("SSN", """\b(?!000|666|9\d{2})\d{3}-(?!00)\d{2}-(?!0000)\d{4}\b""", "NONE"),
            PiiPatternConfig("IBAN", """\b[A-Z]{2}\d{2}[A-Z0-9]{11,30}\b""", "NONE"),
            PiiPatternConfig(
                "PHONE",
                """(?<![\w-])(?:\+\d{1,3}[ .-]?)?(?:\(\d{2,4}\)[ .-]?|\d{2,4}[ .-])\d{3,4}[ .-]?\d{3,4}(?![\w-])""",
                "NONE",
            ),
            PiiPatternConfig(
                "UPI",
                """\b[A-Za-z0-9._-]{2,}@(?:ybl|okaxis|oksbi|okhdfcbank|okicici|paytm|upi|apl|ibl|axl|fbl|jio)\b""",
                "NONE",
            ),
        )

        // Shipped-default mapping from detector labels to output categories.
        val DEFAULT_LABEL_MAP: Map<String, String> = buildMap {
            // Several detector labels map to one category, so the mapping is many-to-one;
            // buildMap's put would overwrite a repeated key, but no key repeats here.
            listOf("GIVEN_NAME", "SURNAME").forEach { put(it, "PERSON") }
            put("COMPANY_NAME", "ORGANIZATION")
            listOf("CITY", "STATE", "COUNTRY").forEach { put(it, "LOCATION") }
            listOf("STREET_ADDRESS", "STREET_NAME", "BUILDING_NUMBER", "SECONDARY_ADDRESS", "ZIP_CODE")
                .forEach { put(it, "ADDRESS") }
            // Labels that already name an output category map to themselves, as EMAIL, IBAN, URL,
            // SSN and AGE do.
            put("EMAIL", "EMAIL")
            listOf("PHONE", "FAX_NUMBER").forEach { put(it, "PHONE") }
            listOf("CREDIT_DEBIT_CARD", "CVV").forEach { put(it, "CREDIT_CARD") }
            put("IBAN", "IBAN")
            put("URL", "URL")
            // Time values fold into DATE along with birth dates.
            listOf("DATE", "DATE_OF_BIRTH", "TIME").forEach { put(it, "DATE") }
            put("AGE", "AGE")
            listOf("PASSWORD", "PIN", "API_KEY").forEach { put(it, "PASSWORD") }
            put("USERNAME", "USERNAME")
            put("SSN", "SSN")
            listOf("ACCOUNT_NUMBER", "ROUTING_NUMBER", "SWIFT_BIC").forEach { put(it, "FINANCIAL") }
            // Identifier-like labels with no category of their own are grouped under OTHER.
            listOf(
                "GOVERNMENT_ID", "TAX_ID", "PASSPORT", "DRIVERS_LICENSE", "LICENSE_PLATE",
                "MEDICAL_RECORD_NUMBER", "CUSTOMER_ID", "EMPLOYEE_ID", "MAC_ADDRESS",
            ).forEach { put(it, "OTHER") }
        }
    }
}
