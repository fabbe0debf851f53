/*
 * Maps team-setup failure codes onto sync error codes so key-install failures reach sync error
 * handling; the five listed codes map to their sync counterparts and any other becomes
 * TOKEN_INVALID.
 */
@file:JvmName("TeamKeyRefresherKt")

package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.domain.sync.SyncErrorCode

fun TeamSetupErrorCode.toSyncCode(): SyncErrorCode = when (this) {
    TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> SyncErrorCode.NETWORK_UNAVAILABLE
    TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE -> SyncErrorCode.TOKEN_EXPIRED
    TeamSetupErrorCode.DEVICE_GLOBALLY_REVOKED -> SyncErrorCode.DEVICE_REVOKED
    TeamSetupErrorCode.AUTHZ_VERSION_STALE -> SyncErrorCode.AUTHZ_VERSION_STALE
    TeamSetupErrorCode.KEY_WRAP_MISSING -> SyncErrorCode.KEY_WRAP_MISSING
    else -> SyncErrorCode.TOKEN_INVALID
}
