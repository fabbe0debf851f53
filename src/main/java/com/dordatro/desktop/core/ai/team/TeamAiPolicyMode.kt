/*
 * The gate refuses DISABLED and refuses REDACTION_REQUIRED without redaction.
 */
package com.dordatro.desktop.core.ai.team

enum class TeamAiPolicyMode { DISABLED, ALLOWED, REDACTION_REQUIRED }
