/*
 * Suspending calls to the account service; every one except catalog takes a bearer token. They
 * cover personal status, purchases, registration challenges with proof commits, claims, sync
 * start-over, trials, device lists and route eligibility.
 */
package com.dordatro.desktop.core.billing

interface AccountEndpoint {
    /**
     * Unlike personalStatus, this returns a non-null status, so any other outcome can only surface
     * as an exception.
     */
    suspend fun resolvePersonal(bearer: String): PersonalAccountStatus
    suspend fun personalStatus(bearer: String): PersonalAccountStatus?
    suspend fun catalog(): CommercialCatalog
    suspend fun startPurchase(bearer: String, planCode: String): StartedPurchase
    suspend fun purchaseState(bearer: String, intentId: String): PurchaseState
    /**
     * claim defaults to null, so a challenge can be requested without a claim target.
     */
    suspend fun registrationChallenge(
        bearer: String,
        device: RegistrationDevice,
        claim: ClaimTarget? = null,
    ): RegistrationChallenge
    suspend fun commitRegistration(bearer: String, proof: RegistrationProof): ControlRegistration
    suspend fun accountDevices(bearer: String, deviceId: String): AccountDevices?
    suspend fun commitClaim(bearer: String, proof: RegistrationProof, target: ClaimTarget): ControlRegistration
    suspend fun startOverChallenge(bearer: String, device: RegistrationDevice): RegistrationChallenge
    suspend fun startSyncOver(bearer: String, proof: RegistrationProof): SyncStartOver
    suspend fun startTrial(bearer: String, deviceId: String): AccountTrial
    suspend fun routeEligibility(bearer: String, deviceId: String): RouteEligibilityAnswer
}
