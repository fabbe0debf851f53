/*
 * Builds the canonical byte transcript that acknowledges a screened recovery package. It first
 * requires that the task matches the session's organization, sync space and principal, and that
 * the publisher is the task's authority device. Fields are written in a fixed order after a domain
 * label and format number 1, so any change to their order or encoding changes the resulting bytes.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.ScreenRecoveryPackageAckCommit
import com.dordatro.desktop.core.auth.team.TeamSessionBinding

object ScreenRecoveryPackageAckTranscript {
  fun commit(binding: TeamSessionBinding, commit: ScreenRecoveryPackageAckCommit): ByteArray {
    val task = commit.task
    require(task.organizationId == binding.organizationId.value)
    require(task.syncSpaceId == binding.syncSpaceId.value)
    require(task.authorityPrincipalId == binding.principalId)
    // Only the authority device named by the task may publish the acknowledgement.
    require(commit.publisherDeviceId == task.authorityDeviceId)
    return CanonicalTranscriptWriter("DORDATRO-SCREEN-RECOVERY-PACKAGE-ACK-V1")
      .u32(1)
      .uuid(task.taskId).uuid(task.organizationId).uuid(task.syncSpaceId).uuid(task.brainId)
      .string("SCREENED").i64(task.recoveryKeyVersion).bytes(task.recoveryKeyId)
      .bytes(commit.packageSha256)
      .uuid(task.authorityAssignmentId).uuid(task.authorityPrincipalId).uuid(task.authorityDeviceId)
      .i64(task.expectedPolicyVersion).i64(task.expectedRecoveryStateVersion)
      .i64(task.expectedMembershipVersion).i64(task.expectedAccessVersion)
      .i64(task.expectedDeviceAuthorizationVersion)
      .toByteArray()
  }
}
