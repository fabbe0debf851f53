package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.ai.agent.OwnKeyAgentModelProvider
import com.dordatro.desktop.core.ai.agent.OwnKeyCapabilityProbe
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAgentModelProvider
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.PersonalRouteEligibilityGuard
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.provider.ProviderModelLister
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.StartTrialAndActivateUseCase
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.features.settings.AgentSettingsPorts
import com.dordatro.desktop.features.settings.OwnKeySettingsPorts
import com.dordatro.desktop.features.settings.defaultDeviceDisplayName
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class AppDependencies(
    private val logger: Logger,
    private val clock: Clock,
    private val settingsStore: SettingsStore,
    private val appConfig: AppConfig,
    private val globalHandle: GlobalDatabaseHandle?,
    private val ioDispatcher: CoroutineDispatcher,
    private val accountIdentitySession: IdentitySessionProvider?,
    val aiProviderSettings: AIProviderSettings,
) : AutoCloseable {

    /** Route-eligibility guard, built on first use over [fetchRouteEligibility]. */
    val routeEligibility: PersonalRouteEligibilityGuard by lazy {
        // One guard is shared by every gated provider and by the trial use case. Its discard() in
        // startTrialAndActivate therefore resets the answer that the own-key gating reads.
        PersonalRouteEligibilityGuard(::fetchRouteEligibility, clock, logger)
    }

    /**
     * Start the trial and activate the personal route, end to end.
     *
     * Wires the use case's ports: the signed-in subject, the interactive sign-in, and
     * registering this device for the workspace before starting the trial. Null when
     * sign-in/persistence isn't configured.
     */
    fun startTrialAndActivate(workspaceId: suspend () -> WorkspaceId): StartTrialAndActivateUseCase? =
        if (accountIdentitySession == null || globalHandle == null) null
        else
            StartTrialAndActivateUseCase(
                kindOfSelected = { personalAccount.signedInSubject() },
                signIn = { (signInAccount() as? AuthSessionState.Active)?.subject },
                registerAndStartTrial = {
                    val registration =
                        registerDeviceForAccount(workspaceId(), defaultDeviceDisplayName())
                    personalAccount.startTrial(registration.deviceId)
                },
                settingsStore = settingsStore,
                resetEligibilityGuard = { routeEligibility.discard() },
                logger = logger,
            )

    /**
     * Fetch the current route-eligibility answer for the signed-in account's registered
     * device from the control plane's account endpoint. Throws a typed [AccountException]
     * when sign-in isn't configured or no access token can be obtained; answers an
     * unattested denial when no device is registered.
     */
    private suspend fun fetchRouteEligibility(): RouteEligibilityAnswer {
        // Sign-in is checked before the endpoint or token is touched, so an unconfigured session
        // always fails as NOT_SIGNED_IN.
        val session =
            accountIdentitySession
                ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign-in not configured")
        val api = accountEndpoint(controlPlaneUrl())
        val accessToken =
            try {
                // An auth failure is rethrown as a typed account error, and the original is kept
                // as the cause.
                session.accessToken()
            } catch (e: AuthException) {
                // sign-out / failed refresh → a typed not-signed-in error.
                throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in again", e)
            }
        // A missing database handle and a missing registration row both land here. The denial
        // expires at the current instant, so it carries no validity into the future. Because the
        // token is fetched first, a signed-out account gets NOT_SIGNED_IN rather than this denial.
        val deviceId =
            globalHandle?.let { handle ->
                // I/O (DB) off the caller's dispatcher
                withContext(ioDispatcher) {
                    // executeAsOneOrNull gives null for no row and throws if the query returns
                    // more than one.
                    handle.database.deviceRegistrationQueries.selectCurrent().executeAsOneOrNull()?.deviceId
                }
            }
                // No local device registration → answer an unattested denial.
                ?: return RouteEligibilityAnswer(
                    attested = false,
                    denialReason = RouteEligibilityDenial.DEVICE_NOT_REGISTERED,
                    expiresAt = clock.instant(),
                    supportState = null,
                    rightsGranted = emptySet(),
                )
        // This is only reached with both an access token and a registered device id.
        return api.routeEligibility(accessToken, deviceId)
    }

    /** The `own_key` agent provider, gated by route eligibility for [workspaceId]. */
    private fun gatedOwnKeyAgentProvider(workspaceId: WorkspaceId): AgentModelProvider =
        EligibilityGatedAgentModelProvider(OwnKeyAgentModelProvider(aiHttpClient(), aiProviderSettings, logger),
            PersonalRoute.OWN_KEY, workspaceId, routeEligibility)

    /**
     * Composes the settings page's `own_key` ports over a [ProviderModelLister].
     * Resolves each provider's key from [AIProviderSettings]; a provider with no key
     * returns [ModelListOutcome.KeyRejected].
     */
    fun ownKeySettingsPorts(): OwnKeySettingsPorts {
        val lister = ProviderModelLister(aiHttpClient(), logger)
        return OwnKeySettingsPorts(
            { provider, key -> lister.list(provider, key) },
            // No key stored → cannot list → reported as key-rejected.
            { provider ->
                val key = aiProviderSettings.apiKeyFor(provider)
                // A null key is answered without any network call. A stored key goes through the
                // same lister as an explicitly supplied one.
                if (key == null) ModelListOutcome.KeyRejected
                else lister.list(provider, key)
            },
            { url -> logger.info("Own-key settings link: $url") },
        )
    }

    /**
     * Composes the Agent settings ports: the local attestation store and the own-key
     * capability probe, run through the eligibility-gated provider for [workspaceId].
     */
    fun agentSettingsPorts(workspaceId: WorkspaceId): AgentSettingsPorts {
        // The same store instance is given to the probe and to the ports, so attestations the
        // probe writes are visible to the settings page.
        val attestations =
            EligibilityAttestationStore(settingsStore, clock, appConfig.agent.eligibility.ownKeyAttestationTtlDays)
        // The probe runs through the eligibility-gated provider, so it is subject to the same
        // shared route guard as regular agent use.
        val probe =
            OwnKeyCapabilityProbe(
                provider = gatedOwnKeyAgentProvider(workspaceId),
                settings = aiProviderSettings,
                store = attestations,
                logger = logger,
                maxOutputTokens = appConfig.agent.eligibility.probeMaxOutputTokens,
            )
        return AgentSettingsPorts(
            attestations = attestations,
            probe = { probe.run() },
            clock = clock,
        )
    }

}
