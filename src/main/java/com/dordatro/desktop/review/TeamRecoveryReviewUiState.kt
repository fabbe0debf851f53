package com.dordatro.desktop.review

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.product.BackendEnvironment

/**
 * Each config default is read through systemValue under its dordatro.review key when the state is
 * built without that argument. Otherwise it falls back to the staging backend or WorkOS
 * user-management endpoints. copy() keeps the current values and never reads them again.
 */
data class TeamRecoveryReviewUiState(
    val serverUrl: String = systemValue("dordatro.review.serverUrl", BackendEnvironment.Staging.serverUrl),
    val workosClientId: String = systemValue("dordatro.review.workosClientId", BackendEnvironment.Staging.workosClientId),
    val authorizationEndpoint: String = systemValue(
        "dordatro.review.authorizationEndpoint",
        "https://api.workos.com/user_management/authorize"
    ),
    val tokenEndpoint: String = systemValue(
        "dordatro.review.tokenEndpoint",
        "https://api.workos.com/user_management/authenticate"
    ),
    val logoutEndpoint: String = systemValue(
        "dordatro.review.logoutEndpoint",
        "https://api.workos.com/user_management/sessions/logout"
    ),
    val workosOrganizationId: String = systemValue("dordatro.review.workosOrganizationId"),
    val deviceDisplayName: String = systemValue("dordatro.review.deviceDisplayName", "Phase 8 review device"),
    val providerEnvironment: String = systemValue(
        "dordatro.review.providerEnvironment",
        "https://api.workos.com/user_management/client_WORKOS_CLIENT_ID_PLACEHOLDER"
    ),
    val connecting: Boolean = false,
    val setupOpen: Boolean = false,
    val openingSetup: Boolean = false,
    val principalId: String? = null,
    val deviceId: String? = null,
    val participation: TeamDeviceAuthorizationState? = null,
    val signInUrl: String? = null,
    val error: String? = null,
)
