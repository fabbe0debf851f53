/*
 * Fixed recovery disclosure text paired with a version number, which acknowledgements copy by
 * default.
 */
package com.dordatro.desktop.core.domain.team

object OrgRecoveryDisclosure {
    const val VERSION: Int = 1
    const val TEXT: String =
        "Designated recovery administrators can recover encryption keys for normal Team Brains."
}
