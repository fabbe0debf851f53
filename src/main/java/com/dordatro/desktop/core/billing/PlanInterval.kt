package com.dordatro.desktop.core.billing

/** Subscription billing interval. */
enum class PlanInterval {
    /**
     * Only monthly and yearly billing exist; a `when` over this enum needs just these two
     * branches.
     */
    MONTH,
    YEAR
}
