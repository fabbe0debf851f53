/*
 * Flags which keys are installed; the directory key is required by default.
 */
package com.dordatro.desktop.core.data.team

data class TeamKeyReadiness(
    val memberPrivateKeyInstalled: Boolean,
    val organizationDirectoryKeyInstalled: Boolean,
    val organizationDirectoryKeyRequired: Boolean = true,
)
