/*
 * Pairs a tool's risk with its approval policy, and refuses at construction any approval that
 * sorts before that risk's default.
 */
package com.dordatro.desktop.core.agent.tools

/** A tool's approval policy may be stricter than its risk's default, never looser. */
data class ToolPolicy(val risk: ToolRisk, val approval: ApprovalPolicy) {
    init {
        // Strictness is read from enum declaration order, so a later ApprovalPolicy constant
        // counts as stricter; reordering the enum changes which policies pass.
        require(approval.ordinal >= defaultApproval(risk).ordinal) {
            "a tool may not loosen its default policy"
        }
    }

    companion object {
        fun defaultApproval(risk: ToolRisk): ApprovalPolicy = when (risk) {
            ToolRisk.READ_ONLY -> ApprovalPolicy.NONE
            ToolRisk.REVERSIBLE_WRITE -> ApprovalPolicy.CONFIRM_UNLESS_EXPLICIT
            ToolRisk.EXTERNAL_SIDE_EFFECT -> ApprovalPolicy.ALWAYS_CONFIRM_IDEMPOTENT
            ToolRisk.DESTRUCTIVE -> ApprovalPolicy.ALWAYS_CONFIRM_WITH_RECOVERY
        }

        fun defaultFor(risk: ToolRisk): ToolPolicy = ToolPolicy(risk, defaultApproval(risk))
    }
}
