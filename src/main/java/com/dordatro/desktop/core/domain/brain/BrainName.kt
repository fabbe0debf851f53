package com.dordatro.desktop.core.domain.brain

/**
 * User-facing brain name. Invariants enforced by [validate]:
 *   - non-blank after trim
 *   - length ≤ [MAX_CODE_POINTS] code points
 *
 * Code points are counted (not UTF-16 units).
 */
@JvmInline
value class BrainName private constructor(
    val value: String,
) {
    sealed interface Validation {
        data class Valid(
            val name: BrainName,
        ) : Validation

        data class Invalid(
            val reason: InvalidNameReason,
        ) : Validation
    }

    companion object {
        const val MAX_CODE_POINTS = 120

        fun validate(raw: String): Validation {
            // The trimmed text is both checked and stored, so surrounding whitespace never reaches
            // value.
            val trimmed = raw.trim()
            return when {
                trimmed.isEmpty() -> Validation.Invalid(InvalidNameReason.BLANK)
                // Counts code points, so a surrogate pair counts once: 120 emoji (240 UTF-16
                // units) still pass.
                trimmed.codePointCount(0, trimmed.length) > MAX_CODE_POINTS -> Validation.Invalid(InvalidNameReason.TOO_LONG)
                else -> Validation.Valid(BrainName(trimmed))
            }
        }
    }
}
