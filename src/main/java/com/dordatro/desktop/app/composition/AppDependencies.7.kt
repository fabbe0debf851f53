package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.AutoStartTrialUseCase
import com.dordatro.desktop.core.onboarding.StartTrialAndActivateUseCase
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.features.settings.DordatroAiSettingsPorts
import java.time.Clock
import kotlinx.coroutines.withContext

class AppDependencies(
    private val logger: Logger,
    private val clock: Clock,
    internal val globalHandle: GlobalDatabaseHandle?,
    private val usage: UsageReporter,
    autoStartTrialDelegate: Lazy<AutoStartTrialUseCase?>,
) : AutoCloseable {

    /**
     * The Dordatro AI settings ports for [workspaceId], or `null` when there is no `globalHandle`.
     */
    fun aiSettingsPorts(workspaceId: WorkspaceId): DordatroAiSettingsPorts? {
        // Without a global handle no ports or callbacks are created.
        globalHandle ?: return null
        return DordatroAiSettingsPorts(
            workspaceId = workspaceId,
            configuration = aiConfiguration,
            usage = dordatroAiUsage,
            clock = clock,
            registered = { personalDeviceAccess(workspaceId)?.registrar?.isRegistered() ?: false },
            refreshEntitlement = { null },
            registerDevice = { deviceName -> registerDeviceForAccount(workspaceId, deviceName) },
            catalogFetcher = fetchCatalog@{
                // Without credentials the catalog is null and the endpoint is never called.
                val credentials = dordatroAiCredentials(workspaceId) ?: return@fetchCatalog null
                dordatroAiEndpoint(controlPlaneUrl()).catalog(credentials.bearer())
            },
            // Checked on the IO dispatcher.
            hasPersonalDevice = { withContext(ioDispatcher) { personalDeviceAccess(workspaceId) != null } },
        )
    }

    fun startTrialAndActivate(workspaceId: WorkspaceId): StartTrialAndActivateUseCase? =
        startTrialAndActivate { workspaceId }

    /**
     * Read through the supplied Lazy, so the use case is not resolved until the auto-trial first
     * runs.
     */
    private val autoStartTrial: AutoStartTrialUseCase? by autoStartTrialDelegate

    /**
     * Run the onboarding auto-trial if this profile is eligible. A missing use case does nothing,
     * a thrown failure is logged and swallowed, and only a [TrialStart.Ready] outcome is tracked
     * as a started trial.
     */
    suspend fun autoStartTrialIfEligible() {
        // A missing use case and a null outcome both return here without tracking anything. A
        // thrown failure is logged by its exception class name only, so its message never reaches
        // the log.
        val outcome = runCatching { autoStartTrial?.runIfEligible() }
            .onFailure { logger.warn("auto_trial_failed", "cause" to it::class.simpleName) }
            .getOrNull() ?: return
        // Any outcome other than Ready is not reported.
        if (outcome == TrialStart.Ready) usage.track(UsageEvent.TrialStarted)
    }
}
