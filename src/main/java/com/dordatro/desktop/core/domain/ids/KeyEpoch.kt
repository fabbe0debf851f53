package com.dordatro.desktop.core.domain.ids

/**
 * A value-type semantic-key epoch. Epochs start at 1.
 */
@JvmInline
value class KeyEpoch(val value: Long) {
    init {
        // Zero or negative throws IllegalArgumentException, so every constructed epoch is at least
        // 1.
        require(value >= 1L) { "key epoch must be >= 1" }
    }
}
