package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.HiddenDetail
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.ui.Strings

/**
 * Pure presentation logic for the hidden-details panel: masking rules, grouping,
 * and numbered labels.
 */
object HiddenDetailsPresentation {

    private const val ENDING_LENGTH = 4

    private enum class Masking { NONE, ENDING_ONLY, ALL }

    /**
     * What each category reveals. People, handles, places, dates, IFSC and UPI show
     * in full. Other numbers reveal only an ending, and passwords reveal nothing.
     */
    private fun masking(category: PiiCategory): Masking = when (category) {
        PiiCategory.PERSON,
        PiiCategory.ORGANIZATION,
        PiiCategory.EMAIL,
        PiiCategory.PHONE,
        PiiCategory.URL,
        PiiCategory.IP_ADDRESS,
        PiiCategory.USERNAME,
        PiiCategory.LOCATION,
        PiiCategory.ADDRESS,
        PiiCategory.DATE,
        PiiCategory.AGE,
        PiiCategory.IFSC,
        PiiCategory.UPI -> Masking.NONE

        PiiCategory.CREDIT_CARD,
        PiiCategory.IBAN,
        PiiCategory.SSN,
        PiiCategory.AADHAAR,
        PiiCategory.PAN,
        PiiCategory.FINANCIAL,
        PiiCategory.OTHER -> Masking.ENDING_ONLY

        PiiCategory.PASSWORD -> Masking.ALL
    }

    /** The group heading a category sits under in the panel. */
    fun group(category: PiiCategory): HiddenGroup = when (category) {
        PiiCategory.PERSON, PiiCategory.ORGANIZATION -> HiddenGroup.PEOPLE
        PiiCategory.EMAIL,
        PiiCategory.PHONE,
        PiiCategory.URL,
        PiiCategory.IP_ADDRESS,
        PiiCategory.USERNAME -> HiddenGroup.CONTACT
        PiiCategory.LOCATION, PiiCategory.ADDRESS -> HiddenGroup.PLACES
        PiiCategory.DATE, PiiCategory.AGE -> HiddenGroup.DATES
        // IFSC and UPI are listed here but still shown in full, because masking and grouping are
        // decided separately.
        PiiCategory.CREDIT_CARD,
        PiiCategory.IBAN,
        PiiCategory.SSN,
        PiiCategory.AADHAAR,
        PiiCategory.PAN,
        PiiCategory.IFSC,
        PiiCategory.UPI,
        PiiCategory.FINANCIAL,
        PiiCategory.PASSWORD,
        PiiCategory.OTHER -> HiddenGroup.NUMBERS
    }

    /** What a row may show. Masks only what the category keeps secret. */
    fun shown(detail: HiddenDetail): String = when (masking(detail.category)) {
        Masking.NONE -> detail.text
        // The bullet count is fixed, so the mask never reveals the value's length.
        Masking.ALL -> "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
        Masking.ENDING_ONLY -> {
            // Keep only letters and digits so separators do not count toward the ending.
            val digits = detail.text.filter { it.isLetterOrDigit() }
            // Fewer than eight letters and digits are fully masked, since four shown would be half
            // or more of the value. For example, "4111-1111-1111-1234" filters to 16 characters
            // and shows "1234", while "12-34-56" filters to 6 and shows only bullets.
            if (digits.length < ENDING_LENGTH * 2) "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
            else Strings.askHiddenMaskedEnding(digits.takeLast(ENDING_LENGTH))
        }
    }

    /**
     * One row of the panel: the shown value, a numbered label, the placeholder,
     * and the group it is listed under.
     */
    class Row(
        val value: String,
        val label: String,
        val placeholder: String,
        val group: HiddenGroup,
    ) {
        /**
         * Only the label goes into the text form, so printing a Row never includes its value or
         * placeholder.
         */
        override fun toString(): String = "Row($label)"
    }

    /**
     * One Row per detail, numbered within its category so repeats are told apart.
     */
    fun rows(details: HiddenDetails): List<Row> {
        // Counting starts again on every call, so numbering depends only on the order of this
        // list.
        val seen = HashMap<PiiCategory, Int>()
        return details.items.map { detail ->
            val n = seen.merge(detail.category, 1, Int::plus) ?: 1
            Row(
                value = shown(detail),
                label = Strings.hiddenPlaceholderLabel(detail.category, n),
                placeholder = detail.placeholder,
                group = group(detail.category),
            )
        }
    }

    /** The groups that appear, in entry order; numbers only when a row has one. */
    fun groupsShown(rows: List<Row>): List<HiddenGroup> =
        HiddenGroup.entries.filter { group ->
            group != HiddenGroup.NUMBERS || rows.any { it.group == group }
        }

    /** How many hits the panel could not list. */
    fun notListed(details: HiddenDetails): Int = details.total - details.items.size
}
