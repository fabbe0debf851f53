/*
 * Serializable enum with six values recording the provenance of a resolved referent.
 */
package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

/** Provenance of a resolved referent. */
@Serializable
enum class ReferentSource {
    SCOPE_NAME,
    PRIOR_CITATION,
    CHOICE_SET,
    SINGLE_SOURCE,
    REMAINING_SOURCE,
    PLAN_VALIDATED,
}
