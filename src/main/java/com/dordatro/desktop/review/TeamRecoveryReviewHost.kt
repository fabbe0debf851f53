/*
 * Holds the UI state for a team recovery review screen and turns user actions into either state
 * edits or session rebuilds. Field edits update the StateFlow at once. Connect and
 * OpenFirstOwnerSetup run on a background scope and, under one mutex, tear down the existing setup
 * and review sessions before building a new one and publishing its view models. Both builders get
 * publishSignInUrl so they can push a sign-in link into state while they run. Closing the host
 * closes both sessions and cancels the scope.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.features.team.TeamDevicesViewModel
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel
import com.dordatro.desktop.features.team.TeamRecoveryViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TeamRecoveryReviewHost(
  initialState: TeamRecoveryReviewUiState = TeamRecoveryReviewUiState(),
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AutoCloseable {
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, so later actions can still
   * run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val mutableState = MutableStateFlow(initialState)
  val state: StateFlow<TeamRecoveryReviewUiState> = mutableState

  /**
   * These are volatile because coroutines on the Default dispatcher write them. Each is null while
   * no session is built, and it is reset to null as soon as a rebuild starts.
   */
  @Volatile var devicesViewModel: TeamDevicesViewModel? = null
    private set

  @Volatile internal var recoveryViewModel: TeamRecoveryViewModel? = null
    private set
  @Volatile var brainRecoveryViewModel: TeamBrainRecoveryDrillViewModel? = null
    private set
  @Volatile var setupViewModel: TeamOwnerSetupViewModel? = null
    private set

  /**
   * These are replaced only inside sessionLock on the coroutine paths, so two rebuilds cannot
   * overlap.
   */
  private var session: TeamRecoveryReviewSession? = null
  private var setupSession: TeamFirstOwnerSetupSession? = null
  private val sessionLock = Mutex()

  fun onAction(action: TeamRecoveryReviewAction) {
    when (action) {
      is TeamRecoveryReviewAction.ServerUrlChanged -> update { it.copy(serverUrl = action.value) }
      is TeamRecoveryReviewAction.WorkosClientIdChanged -> update { it.copy(workosClientId = action.value) }
      is TeamRecoveryReviewAction.AuthorizationEndpointChanged -> update { it.copy(authorizationEndpoint = action.value) }
      is TeamRecoveryReviewAction.TokenEndpointChanged -> update { it.copy(tokenEndpoint = action.value) }
      is TeamRecoveryReviewAction.LogoutEndpointChanged -> update { it.copy(logoutEndpoint = action.value) }
      is TeamRecoveryReviewAction.WorkosOrganizationChanged -> update { it.copy(workosOrganizationId = action.value) }
      is TeamRecoveryReviewAction.DeviceDisplayNameChanged -> update { it.copy(deviceDisplayName = action.value) }
      is TeamRecoveryReviewAction.ProviderEnvironmentChanged -> update { it.copy(providerEnvironment = action.value) }
      TeamRecoveryReviewAction.Connect -> scope.launch { connect() }
      TeamRecoveryReviewAction.OpenFirstOwnerSetup -> scope.launch { openFirstOwnerSetup() }
      // The lock keeps this close from interleaving with a connect or setup that is already
      // running.
      TeamRecoveryReviewAction.CloseFirstOwnerSetup -> scope.launch { sessionLock.withLock { closeFirstOwnerSetup() } }
    }
  }

  private suspend fun openFirstOwnerSetup() = sessionLock.withLock {
    // Both the setup and the review session are dropped first, so at most one of them is live
    // afterwards.
    closeFirstOwnerSetup()
    session?.close()
    session = null
    devicesViewModel = null; recoveryViewModel = null; brainRecoveryViewModel = null
    // Participation and signInUrl are cleared so values from the previous session are not shown
    // while the new one builds.
    mutableState.update { it.copy(openingSetup = true, participation = null, signInUrl = null, error = null) }
    try {
      // The completion callback closes setup under the lock and then calls connect, which takes
      // the lock again on its own, so the lock is free between the two steps.
      val built = TeamFirstOwnerSetupSession.create(mutableState.value, scope, ioDispatcher, ::publishSignInUrl) { scope.launch { sessionLock.withLock { closeFirstOwnerSetup() }; connect() } }
      setupSession = built
      setupViewModel = built.viewModel
      mutableState.update { it.copy(setupOpen = true, openingSetup = false) }
    } catch (t: Exception) { mutableState.update { it.copy(openingSetup = false, error = t.message ?: "Sync request failed. Try again.") } }
  }

  private fun publishSignInUrl(url: String) { mutableState.update { it.copy(signInUrl = url) } }
  /**
   * This takes no lock itself. Callers in coroutines already hold sessionLock.
   */
  private fun closeFirstOwnerSetup() {
    setupSession?.close()
    setupSession = null
    setupViewModel = null
    mutableState.update { it.copy(setupOpen = false) }
  }

  // Field edits also clear any shown error message.
  private fun update(block: (TeamRecoveryReviewUiState) -> TeamRecoveryReviewUiState) = mutableState.update { block(it).copy(error = null) }

  private suspend fun connect() = sessionLock.withLock {
    closeFirstOwnerSetup()
    session?.close()
    session = null
    devicesViewModel = null; recoveryViewModel = null; brainRecoveryViewModel = null
    // Identity fields are cleared too, so a failed connect leaves no principal or device from an
    // earlier session.
    mutableState.update { it.copy(connecting = true, principalId = null, deviceId = null, participation = null, signInUrl = null, error = null) }
    try {
      // create reads a snapshot of the state, so field edits made after this call do not affect
      // the session being built.
      val next = TeamRecoveryReviewSession.create(mutableState.value, scope, ioDispatcher, ::publishSignInUrl)
      session = next
      devicesViewModel = next.devicesViewModel
      recoveryViewModel = next.recoveryViewModel
      brainRecoveryViewModel = next.brainRecoveryViewModel
      mutableState.update { it.copy(connecting = false, principalId = next.principalId, deviceId = next.deviceId, participation = next.participation) }
    } catch (t: Exception) {
      // An exception with no message falls back to the generic text.
      mutableState.update { it.copy(connecting = false, error = t.message ?: "Sync request failed. Try again.") }
    }
  }

  /**
   * This is not suspending, so it runs without sessionLock. Sessions are closed before the scope
   * is cancelled.
   */
  override fun close() {
    closeFirstOwnerSetup()
    session?.close()
    session = null
    scope.cancel()
  }
}
