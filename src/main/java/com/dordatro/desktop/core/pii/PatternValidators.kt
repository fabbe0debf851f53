/*
 * Checks whether the digits of a regex match pass a checksum. validate picks the check by Kind,
 * digitsOf strips everything but ASCII digits, and luhn or verhoeff walk those digits from the
 * rightmost one. NONE never reaches the digit step, so it accepts even a match with no digits.
 * Both checksums reject a match that holds none.
 */
package com.dordatro.desktop.core.pii

/**
 * Checksum validators a regex pattern can require of its matches. Separators (anything but a
 * digit) are ignored by the checksums.
 */
object PatternValidators {

    enum class Kind {
        /** Every match is accepted. */
        NONE,

        /** The digits must pass the Luhn (mod 10) check, as card numbers do. */
        LUHN,

        /** The digits must pass the Verhoeff check, as Aadhaar numbers do. */
        VERHOEFF,
    }

    /** Whether [value] passes the [kind] check. */
    fun validate(kind: Kind, value: String): Boolean =
        when (kind) {
            Kind.NONE -> true
            Kind.LUHN -> luhn(digitsOf(value))
            Kind.VERHOEFF -> verhoeff(digitsOf(value))
        }

    /**
     * Only '0' to '9' count: "12-34" yields 1, 2, 3, 4, and any other character, other Unicode
     * digits included, is dropped as a separator.
     */
    private fun digitsOf(value: String): IntArray =
        value.filter { it in '0'..'9' }.map { it - '0' }.toIntArray()

    private fun luhn(digits: IntArray): Boolean {
        if (digits.isEmpty()) return false
        var sum = 0
        for ((position, digit) in digits.reversed().withIndex()) {
            // Every second digit from the right is doubled and, when above 9, reduced by 9. For
            // "59" the reversed digits are 9 and 5, giving 9 + (10 - 9) = 10, so the check passes.
            sum += if (position % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }
        return sum % 10 == 0
    }

    private fun verhoeff(digits: IntArray): Boolean {
        if (digits.isEmpty()) return false
        var check = 0
        for ((position, digit) in digits.reversed().withIndex()) {
            // The rightmost digit takes position 0, and the permutation row repeats every 8
            // positions. The number is valid only when the running check ends at 0.
            check = MULTIPLICATION[check][PERMUTATION[position % 8][digit]]
        }
        return check == 0
    }

    /**
     * Rows are indexed by the running check and columns by the permuted digit; both indexes stay
     * within 0..9.
     */
    private val MULTIPLICATION = arrayOf(
        intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9),
        intArrayOf(1, 2, 3, 4, 0, 6, 7, 8, 9, 5),
        intArrayOf(2, 3, 4, 0, 1, 7, 8, 9, 5, 6),
        intArrayOf(3, 4, 0, 1, 2, 8, 9, 5, 6, 7),
        intArrayOf(4, 0, 1, 2, 3, 9, 5, 6, 7, 8),
        intArrayOf(5, 9, 8, 7, 6, 0, 4, 3, 2, 1),
        intArrayOf(6, 5, 9, 8, 7, 1, 0, 4, 3, 2),
        intArrayOf(7, 6, 5, 9, 8, 2, 1, 0, 4, 3),
        intArrayOf(8, 7, 6, 5, 9, 3, 2, 1, 0, 4),
        intArrayOf(9, 8, 7, 6, 5, 4, 3, 2, 1, 0),
    )

    private val PERMUTATION = arrayOf(
        intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9),
        intArrayOf(1, 5, 7, 6, 2, 8, 3, 0, 9, 4),
        intArrayOf(5, 8, 0, 3, 7, 9, 6, 1, 4, 2),
        intArrayOf(8, 9, 1, 6, 0, 4, 3, 5, 2, 7),
        intArrayOf(9, 4, 5, 3, 1, 2, 6, 8, 7, 0),
        intArrayOf(4, 2, 8, 6, 5, 7, 3, 9, 0, 1),
        intArrayOf(2, 7, 9, 3, 8, 0, 6, 4, 1, 5),
        intArrayOf(7, 0, 4, 6, 9, 1, 3, 2, 5, 8),
    )
}
