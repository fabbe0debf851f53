package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.announcements.AnnouncementCenter
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.sync.PersonalRegistration
import com.dordatro.desktop.core.sync.UseThisDeviceUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

public class AppDependencies(
    private val logger: Logger,
    private val personalDeviceAccessByWorkspace: Map<WorkspaceId, PersonalDeviceAccess>,
    public val announcements: AnnouncementCenter,
    dordatroAiUsageFactory: () -> DordatroAiUsageService,
) : AutoCloseable {
    // Signals that this device claimed a slot.
    private val mutableDeviceMoves: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)

    private val mutableDeviceStandingNotice: MutableStateFlow<DeviceStanding?> = MutableStateFlow(null)

    public val deviceStandingNotice: StateFlow<DeviceStanding?> = mutableDeviceStandingNotice.asStateFlow()

    /**
     * The factory runs once, on first access.
     */
    public val dordatroAiUsage: DordatroAiUsageService by lazy(dordatroAiUsageFactory)

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private val usageScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    public fun dismissDeviceStandingNotice() {
        mutableDeviceStandingNotice.value = null
    }

    // Checks a signed-in, registered device's standing once; failures are logged, not surfaced.
    public suspend fun checkDeviceStandingAtStart(workspaceId: WorkspaceId) {
        // Runs outside the try, so a failure here propagates rather than being logged.
        if (personalAccount.signedInSubject() == null) return
        try {
            val registrar = personalDeviceAccess(workspaceId)?.registrar ?: return
            registrar.current() ?: return
            val standing = refreshDeviceStanding(workspaceId)?.standing ?: return
            // Other standings leave any existing notice as it is; they never clear it.
            if (standing in STANDINGS_WORTH_A_BANNER) {
                mutableDeviceStandingNotice.value = standing
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Only the exception class name is logged, never its message.
            logger.info("device_standing_start_check_failed", "cause" to failure::class.simpleName)
        }
    }

    public fun useThisDevice(workspaceId: WorkspaceId, deviceDisplayName: String): UseThisDeviceUseCase =
        UseThisDeviceUseCase(
            { target ->
                val access =
                    personalDeviceAccess(workspaceId)
                        ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane is configured")
                access.registrar.claimSlot(deviceDisplayName, target)
                // Signals only after claimSlot returns; a thrown claim emits nothing, and the
                // tryEmit result is ignored.
                mutableDeviceMoves.tryEmit(Unit)
            },
            { routeEligibility.discard() },
            { invalidatePersonalDeviceTokens() },
            { refreshDeviceStanding(workspaceId) },
            logger,
        )

    private fun invalidatePersonalDeviceTokens() {
        // Invalidates sessions for every workspace, not just the one that moved.
        personalDeviceAccessByWorkspace.values.forEach { it.sessionProvider.invalidate() }
    }

    public suspend fun registerDeviceForAccount(workspaceId: WorkspaceId, deviceDisplayName: String): PersonalRegistration {
        val access =
            personalDeviceAccess(workspaceId)
                ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane is configured")
        return access.registrar.registerForAccount(deviceDisplayName)
    }

    public fun dordatroAiEndpoint(serverUrl: String): DordatroAiEndpoint =
        KtorDordatroAiEndpoint(aiHttpClient(), serverUrl, logger)
}
