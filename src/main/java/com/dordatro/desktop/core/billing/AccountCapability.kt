/*
 * Maps account capabilities to and from their wire names.
 */
package com.dordatro.desktop.core.billing

/** Account capabilities, each with its wire name. */
enum class AccountCapability(val wire: String) {
    MANAGED_AI("managed_ai"),
    PERSONAL_LOCAL_AI("personal_local_ai"),
    PERSONAL_OWN_KEY("personal_own_key"),
    PERSONAL_SYNC("personal_sync"),
    AUTO_SYNC("auto_sync");

    /**
     * Scans the entries in order; an unknown or differently cased name gives null instead of
     * throwing.
     */
    companion object { fun fromWire(value: String): AccountCapability? = entries.firstOrNull { it.wire == value } }
}
