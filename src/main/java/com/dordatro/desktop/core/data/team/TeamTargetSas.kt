/*
 * Carries the word list for an enrollment together with the millisecond time it expires.
 */
package com.dordatro.desktop.core.data.team

class TeamTargetSas(
    val enrollmentId: String,
    val words: List<String>,
    val expiresAtMillis: Long,
)
