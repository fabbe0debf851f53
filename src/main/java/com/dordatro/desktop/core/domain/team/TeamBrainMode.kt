/*
 * SCREENED on a restricted summary makes displayName return a placeholder instead of the decrypted
 * name.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamBrainMode {
    NORMAL,
    SCREENED,
}
