/*
 * Pairs an organization directory key with a numeric epoch, compared by value.
 */
package com.dordatro.desktop.core.data.team

data class StoredOrganizationDirectoryKey(
    val epoch: Long,
    val key: OrganizationDirectoryKey,
)
