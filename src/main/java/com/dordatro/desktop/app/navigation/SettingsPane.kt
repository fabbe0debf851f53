/*
 * Names the settings panes, with Appearance as the fallback.
 */
package com.dordatro.desktop.app.navigation

enum class SettingsPane {
    Appearance,
    Ai,
    PlanBilling,
    Sync,
    Updates,
    Downloads,
    Privacy,
    Support,
    ;

    companion object {
        val Default: SettingsPane = Appearance

        /**
         * Matching is exact and case-sensitive, so null or an unknown name such as "ai" returns
         * Appearance.
         */
        fun fromName(name: String?): SettingsPane = entries.firstOrNull { it.name == name } ?: Default
    }
}
