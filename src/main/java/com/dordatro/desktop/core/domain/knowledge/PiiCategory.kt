/*
 * Categories a PiiSpan or PiiDictionaryEntry can carry to classify detected personal data.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class PiiCategory {
    PERSON, ORGANIZATION, LOCATION, ADDRESS, EMAIL, PHONE,
    CREDIT_CARD, IBAN, IP_ADDRESS, URL, DATE, AGE,
    PASSWORD, USERNAME,
    SSN, AADHAAR, PAN, IFSC, UPI,
    FINANCIAL,
    OTHER,
}
