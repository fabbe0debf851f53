/*
 * Supplies a fixed set of twelve masked privacy rows, each pairing a category and an original
 * value with a bracketed placeholder, plus panel sizes for captures.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.core.domain.chat.HiddenDetail
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.knowledge.PiiCategory

/** Fixed privacy-mask rows for deterministic hidden-content review captures. */
object HiddenPreview {
    /**
     * Declared above details, so it already holds 0 when details is built; each newToken call
     * advances it by one.
     */
    private var tokenCounter = 0

    /**
     * Tokens are handed out in list order, so the first row gets 3f2a10 and the twelfth gets
     * 3f2a1b; reordering rows reassigns their tokens, and total matches the twelve rows.
     */
    val details: HiddenDetails = HiddenDetails(
        total = 12,
        items = listOf(
            HiddenDetail(PiiCategory.PERSON, "Arjun Mehta", "[PERSON-${newToken()}]"),
            HiddenDetail(PiiCategory.PERSON, "S. Iyer", "[PERSON-${newToken()}]"),
            HiddenDetail(PiiCategory.ORGANIZATION, "Meridian Partners", "[ORGANIZATION-${newToken()}]"),
            HiddenDetail(PiiCategory.PERSON, "Cap", "[PERSON-${newToken()}]"),
            HiddenDetail(PiiCategory.EMAIL, "arjun@mail.example", "[EMAIL-${newToken()}]"),
            HiddenDetail(PiiCategory.PHONE, "+91 90000 00000", "[PHONE-${newToken()}]"),
            HiddenDetail(PiiCategory.PAN, "AAAPZ0000Z", "[PAN-${newToken()}]"),
            HiddenDetail(PiiCategory.ADDRESS, "12 Example Road", "[ADDRESS-${newToken()}]"),
            HiddenDetail(PiiCategory.LOCATION, "Chennai", "[LOCATION-${newToken()}]"),
            HiddenDetail(PiiCategory.LOCATION, "Tamil Nadu", "[LOCATION-${newToken()}]"),
            HiddenDetail(PiiCategory.DATE, "August 19, 2026", "[DATE-${newToken()}]"),
            HiddenDetail(PiiCategory.DATE, "August 19,", "[DATE-${newToken()}]"),
        ),
    )

    // Sequential six-digit hex tokens starting at 0x3f2a10.
    private fun newToken(): String = "%06x".format(0x3f2a10 + tokenCounter++)

    const val PANEL_WIDTH = 580
    const val PANEL_HEIGHT = 626
    const val PEOPLE_HEIGHT = 423
    const val MARKER_WIDTH = 620
    const val MARKER_HEIGHT = 44
}
