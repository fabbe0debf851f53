package com.dordatro.desktop.core.domain.chat

/**
 * A list of [HiddenDetail]s plus the total count of details, which may be larger
 * than the number of listed [items].
 */
class HiddenDetails(
    val total: Int,
    val items: List<HiddenDetail>,
) {
    init {
        // Total may exceed the listed count; a smaller total throws IllegalArgumentException.
        require(total >= items.size) { "total counts every detail, listed or not" }
    }

    override fun equals(other: Any?): Boolean =
        other is HiddenDetails && other.total == total && other.items == items

    override fun hashCode(): Int {
        var result = total
        result = 31 * result + items.hashCode()
        return result
    }

    /**
     * Prints only the count, leaving the listed details out.
     */
    override fun toString(): String = "HiddenDetails(total=$total)"

    companion object {
        /**
         * Upper bound for the listed [items] ([total] still counts everything).
         */
        const val MAX_ITEMS = 200
    }
}
