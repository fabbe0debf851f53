/*
 * Pairs a nullable policy hash with a nullable catalog revision, compared by value.
 */
package com.dordatro.desktop.core.agent.plan

data class BypassStamp(val policyHash: String?, val catalogRevision: Long?)
