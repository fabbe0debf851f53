/*
 * Exercises sign-in, the personal account, and the plan and billing view model against the rig's
 * control-plane server, for an account that has not been marked paid. The planBilling helper
 * builds the view model over a fresh identity and signs in through it. Each test then waits with
 * eventually until the state it needs appears before acting. The last test registers devices from
 * two data folders sharing one identity to show the unpaid account's single device place.
 */
package com.dordatro.stubs

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.SignOutResult
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.PurchaseState
import com.dordatro.desktop.features.settings.AccountUi
import com.dordatro.desktop.features.settings.CurrentPlanUi
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingError
import com.dordatro.desktop.features.settings.PlanBillingPorts
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.PurchaseUi
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Sign-in and the personal account against the control-plane stand-in, unpaid. */
class AccountStandInTest {
    private val rig = StandInRig()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun close() {
        scope.cancel()
        rig.close()
    }

    @Test
    fun `signing in through the browser opens a session the account accepts, and signing out ends it at the server`() = runBlocking {
        val identity = rig.identity("ada@example.test")
        assertIs<AuthSessionState.Active>(identity.signIn(null))
        assertEquals("ada@example.test", identity.identity.value?.displayEmail)
        // The token is kept so it can be tried again after sign-out.
        val token = checkNotNull(identity.accessToken())
        // resolve() completing without an exception shows the account accepts the fresh session.
        rig.accountService(identity).resolve()

        assertEquals(SignOutResult.RevokedAtProvider, identity.signOut())
        assertIs<AuthSessionState.SignedOut>(identity.state.value)
        // The old token is refused after sign-out with NOT_SIGNED_IN, so the session ended at the
        // server and not only locally.
        val refused = assertFailsWith<AccountException> { rig.accountEndpoint().resolvePersonal(token) }
        assertEquals(AccountErrorCode.NOT_SIGNED_IN, refused.code)
    }

    /**
     * Polling every 20 ms for at most three rounds keeps the purchase check short, and each trial
     * start sends a new random UUID. The SignIn action is sent before returning, so callers only
     * wait for its result.
     */
    private fun planBilling(openBrowser: (String) -> Unit = {}): Pair<PlanBillingViewModel, com.dordatro.desktop.core.billing.PersonalAccountService> {
        val identity = rig.identity("ada@example.test")
        val account = rig.accountService(identity)
        val model = PlanBillingViewModel(
            scope,
            PlanBillingPorts(
                sessionState = identity.state,
                signIn = { identity.signIn(null) },
                signOut = { identity.signOut() },
                account = account,
                registerDevice = {},
                openBrowser = openBrowser,
                startTrial = { account.startTrial(java.util.UUID.randomUUID().toString()) },
                pollIntervalMillis = 20,
                maxPolls = 3,
            ),
        )
        model.onAction(PlanBillingAction.SignIn)
        return model to account
    }

    @Test
    fun `a fresh account shows no plan and offers the catalog's plans`() = runBlocking {
        val (model, _) = planBilling()
        // Loading and Unknown are excluded so the wait ends only once the plan has been read.
        val state = eventually({ model.uiState.value }) { it.account == AccountUi.SignedIn && it.plan != CurrentPlanUi.Loading && it.plan != CurrentPlanUi.Unknown && it.offers.isNotEmpty() }
        assertEquals(CurrentPlanUi.None, state.plan)
        assertTrue(state.offers.all { it.code.startsWith("personal") || it.code.startsWith("professional") })
    }

    @Test
    fun `buying opens the checkout and the purchase stays pending`() = runBlocking {
        val opened = mutableListOf<String>()
        val (model, account) = planBilling { opened += it }
        eventually({ model.uiState.value }) { it.canBuy }
        model.onAction(PlanBillingAction.Buy)
        // NotConfirmed carries the intent id that the checkout URL and the purchase lookup below
        // both use.
        val state = eventually({ model.uiState.value }) { it.purchase is PurchaseUi.NotConfirmed }
        val intentId = (state.purchase as PurchaseUi.NotConfirmed).intentId

        assertEquals(listOf("${rig.url}/checkout/$intentId"), opened)
        // Nothing completes the checkout, so the server still reports the purchase as PENDING and
        // the plan stays None.
        assertEquals(PurchaseState.PENDING, account.purchaseState(intentId))
        assertEquals(CurrentPlanUi.None, state.plan)
    }

    @Test
    fun `starting the trial is refused`() = runBlocking {
        val (model, _) = planBilling()
        eventually({ model.uiState.value }) { it.canStartTrial }
        model.onAction(PlanBillingAction.StartTrial)
        // The refusal appears as PlanBillingError.TRIAL_UNAVAILABLE on the state, not as a thrown
        // exception.
        val state = eventually({ model.uiState.value }) { it.error != null }
        assertEquals(PlanBillingError.TRIAL_UNAVAILABLE, state.error)
        assertEquals(CurrentPlanUi.None, state.plan)
    }

    @Test
    fun `a registered device is listed on the account, and the one place of an unpaid account is then taken`() = runBlocking {
        val identity = rig.identity("ada@example.test")
        identity.signIn(null)
        // Each DataFolder is a separate folder with its own registrar, both signed in as the same
        // identity.
        val first = rig.DataFolder("first", identity)
        val registration = first.registrar.registerForAccount("Ada's desk")

        val devices = checkNotNull(first.account.refreshDevices(registration.deviceId, registration.personalIdentityId))
        assertEquals(DeviceStanding.REGISTERED, devices.standing)
        assertEquals(listOf("Ada's desk"), devices.devices.map { it.displayName })

        val second = rig.DataFolder("second", identity)
        // The second device is refused with DEVICE_LIMIT_REACHED because the first already holds
        // the unpaid account's one place.
        val refused = assertFailsWith<AccountException> { second.registrar.registerForAccount("Ada's laptop") }
        assertEquals(AccountErrorCode.DEVICE_LIMIT_REACHED, refused.code)
    }
}
