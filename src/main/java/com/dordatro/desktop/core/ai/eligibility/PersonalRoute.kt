package com.dordatro.desktop.core.ai.eligibility

import com.dordatro.desktop.core.billing.AccountCapability

/**
 * The two Personal send routes that are gated on eligibility, each tied to the
 * account [capability] it requires.
 */
enum class PersonalRoute(val capability: AccountCapability) {
    /**
     * Each route needs its own capability, so LOCAL and OWN_KEY are granted separately.
     */
    LOCAL(AccountCapability.PERSONAL_LOCAL_AI),
    OWN_KEY(AccountCapability.PERSONAL_OWN_KEY),
}
