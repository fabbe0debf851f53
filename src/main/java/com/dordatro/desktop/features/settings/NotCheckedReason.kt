package com.dordatro.desktop.features.settings

/**
 * Why a model-validation check returned no verdict.
 *
 * Distinct from "ran and failed": this is "could not run the check".
 */
enum class NotCheckedReason {
    /** The provider couldn't be reached. */
    OFFLINE,

    /** The provider rate-limited the check. */
    RATE_LIMITED,

    /** The provider returned an error. */
    PROVIDER_ERROR,
}
