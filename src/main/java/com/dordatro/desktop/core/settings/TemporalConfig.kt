package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Temporal context settings for grounded replies.
 *
 * Every temporal toggle defaults ON. [staleAfterMonths] must lie in
 * 1..[MAX_STALE_AFTER_MONTHS] and [documentDateBoost] must be a finite value
 * in 0.0..[MAX_DOCUMENT_DATE_BOOST].
 */
@Serializable
data class TemporalConfig(
    val notice: Boolean = true,
    val now: Boolean = true,
    val documentDates: Boolean = true,
    val questionTime: Boolean = true,
    val staleAfterMonths: Int = 24,
    val documentDateBoost: Double = 0.5,
) {
    /**
     * Reports every failing field rather than stopping at the first, so an empty list means the
     * config is valid.
     */
    fun validate(): List<ConfigError> = buildList {
        // Both ends are inclusive: 1 and 600 pass, while 0 and negative values fail.
        if (staleAfterMonths !in 1..MAX_STALE_AFTER_MONTHS) {
            add(ConfigError.TemporalStaleAfterInvalid)
        }
        if (!documentDateBoost.isFinite() || documentDateBoost !in 0.0..MAX_DOCUMENT_DATE_BOOST) {
            add(ConfigError.TemporalBoostInvalid)
        }
    }

    companion object {
        const val MAX_STALE_AFTER_MONTHS = 600
        const val MAX_DOCUMENT_DATE_BOOST = 1.0
    }
}
