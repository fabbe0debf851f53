/*
 * Bundles a task's id, epoch, expected authorization version and target devices.
 */
package com.dordatro.desktop.core.auth.team

data class OrganizationDirectoryKeyTask(
    val taskId: String,
    val epoch: Long,
    val expectedAuthorizationVersion: Long,
    val targets: List<OrganizationDirectoryTarget>,
)
