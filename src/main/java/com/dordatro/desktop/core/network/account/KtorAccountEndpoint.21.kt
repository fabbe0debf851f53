package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {

private companion object

@Serializable private data class RegistrationDto(
val personalIdentityId: String,
val syncSpaceId: String,
val deviceId: String,
val participationPurpose: String,
)

@Serializable private data class ReplacedByDto(val displayName: String, val platform: String)

}
