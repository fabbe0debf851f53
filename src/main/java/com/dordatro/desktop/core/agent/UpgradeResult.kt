package com.dordatro.desktop.core.agent

/**
 * The outcome of an upgrade request.
 */
sealed interface UpgradeResult {
    /**
     * The upgrade took effect.
     *
     * @property from The tier that was running before the upgrade.
     */
    data class Upgraded(val from: RequestMode) : UpgradeResult

    /**
     * The upgrade did not take effect; reason names the blocking condition.
     */
    data class Refused(val reason: UpgradeRefusal) : UpgradeResult
}
