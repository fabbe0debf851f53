package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier
import com.dordatro.desktop.core.billing.PurchaseState
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.sync.UseThisDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.billing.AccountDevices

/**
 * Presentation logic for the plan and billing view. Every capability it needs comes through
 * [PlanBillingPorts], and the provider's session state drives the account line.
 *
 * A purchase is opened as an intent and confirmed out of band, so the view polls for its outcome
 * rather than claiming a plan the moment checkout opens. [setPurchase] moves that checkout line and
 * logs each change as `purchase_line_changed`.
 */
internal class PlanBillingViewModel(
    private val scope: CoroutineScope,
    private val ports: PlanBillingPorts,
    private val usage: UsageReporter = UsageReporter.None,
    private val logger: Logger = SilentLogger,
) {
    internal val state = MutableStateFlow(PlanBillingUiState())
    val uiState: StateFlow<PlanBillingUiState> = state.asStateFlow()

    private var pollJob: Job? = null
    private var shownSubject: String? = null
    private var registerOnNextLoad = false

    /** True while [signIn] is running on this instance, so the session broadcast does not flip the
     * explicit [AccountUi.SigningIn] phase early. */
    private var signingInHere = false

    /** Bumped on every sign-in start and cancel. A [signIn] publishes its outcome only while its
     * attempt is still the latest, so a cancelled or superseded attempt can never resurface. */
    private var signInAttempt = 0

    init {
        val session = ports.sessionState
        if (session == null) {
            // Without a session source there is no account to show.
            state.value = PlanBillingUiState(account = AccountUi.NotConfigured)
        } else {
            scope.launch { session.collect { onSession(it) } }
            ports.identity?.let { identity ->
                scope.launch { identity.collect { signedInAs -> state.update { it.copy(signedInAs = signedInAs?.label()) } } }
            }
        }
    }

    fun onAction(action: PlanBillingAction) {
        when (action) {
            PlanBillingAction.SignIn -> scope.launch { signIn(reopen = false) }
            PlanBillingAction.ReopenSignIn -> scope.launch { signIn(reopen = true) }
            PlanBillingAction.CancelSignIn -> cancelSignIn()
            PlanBillingAction.SignOut -> scope.launch { signOut() }
            PlanBillingAction.Refresh -> scope.launch { load(registerDevice = false) }
            is PlanBillingAction.SelectPlan ->
                state.update { it.copy(selectedPlanCode = action.code, error = null) }

            PlanBillingAction.Buy -> scope.launch { buy() }
            PlanBillingAction.StartTrial -> scope.launch { startTrial() }
            PlanBillingAction.CheckAgain -> checkAgain()
            PlanBillingAction.RefreshDevices -> scope.launch { loadDevices() }
            PlanBillingAction.UseThisDevice -> scope.launch { openClaim() }
            is PlanBillingAction.SelectDeviceToReplace ->
                claimUpdate { copy(selectedId = action.deviceId) }

            is PlanBillingAction.SetLostOrStolen ->
                claimUpdate { copy(lostOrStolen = action.lostOrStolen) }

            is PlanBillingAction.SetThisDeviceName ->
                claimUpdate { copy(deviceName = action.name.take(MAX_DEVICE_NAME)) }

            PlanBillingAction.ConfirmUseThisDevice -> scope.launch { confirmClaim() }
            PlanBillingAction.CancelUseThisDevice -> state.update { current ->
                // Never discards a claim while its answer is in flight; the confirm closes the dialog itself.
                if (current.claim?.inProgress == true) current else current.copy(claim = null)
            }

            PlanBillingAction.NotNow -> state.update { it.copy(devicePromptDismissed = true) }
            PlanBillingAction.ShowPlans -> state.update { it.copy(showPlans = true) }
            PlanBillingAction.PlansShown -> state.update { it.copy(showPlans = false) }
        }
    }

    /**
     * Follows the provider's session. A change of signed-in subject drops everything shown for the
     * previous account; the first session seen for a subject loads the page.
     */
    internal suspend fun onSession(session: AuthSessionState) {
        when (session) {
            is AuthSessionState.Active -> {
                if (shownSubject != null && shownSubject != session.subject) {
                    // Definitively a different user: nothing of the old one may survive, not even an
                    // error line.
                    resetForAccountChange()
                }
                // Computed after any reset, so the first Active session for a subject, including
                // the very first one after construction, counts as a change and loads the page
                // once.
                val accountChanged = shownSubject != session.subject
                shownSubject = session.subject
                // A sign-in running on this instance settles the account line itself.
                state.update {
                    // The notice is cleared on every Active session, but the account line is left
                    // to a running signIn so its own attempt check decides the final phase.
                    it.copy(account = if (signingInHere) it.account else AccountUi.SignedIn, notice = null)
                }
                if (accountChanged) {
                    // The flag is consumed by this single load, so only the first load after a
                    // sign-in started on this instance registers the device; a restored session
                    // never does.
                    val register = registerOnNextLoad
                    registerOnNextLoad = false
                    load(registerDevice = register)
                }
            }

            is AuthSessionState.ProviderUnavailable ->
                // The provider could neither confirm nor deny an account: the line stays signed in
                // rather than bouncing the user to signed out.
                state.update { it.copy(account = AccountUi.SignedIn, notice = null) }

            AuthSessionState.Authenticating ->
                state.update { it.copy(account = AccountUi.SigningIn) }

            is AuthSessionState.SignedOut -> {
                // A reset only happens when an account was actually shown, so repeated SignedOut
                // broadcasts do not clear the page again.
                if (shownSubject != null) resetForAccountChange()
                shownSubject = null
                state.update { it.copy(account = AccountUi.SignedOut) }
            }
        }
    }

    /** Called when the signed-in user changes: drops everything shown for the previous account,
     * keeping only the account line and the notice. */
    private fun resetForAccountChange() {
        pollJob?.cancel()
        pollJob = null
        ports.account.clear()
        // Builds a fresh state rather than copying, so any field added to the state is dropped on
        // account change by default.
        state.update { PlanBillingUiState(account = it.account, notice = it.notice) }
    }

    /**
     * Starts the sign-in. A second press while one is in flight is ignored unless [reopen] asks for
     * the sign-in again.
     */
    private suspend fun signIn(reopen: Boolean = false) {
        // Reopen skips this guard and starts a new attempt, which makes any earlier attempt's
        // outcome stale.
        if (state.value.account == AccountUi.SigningIn && !reopen) return
        val attempt = ++signInAttempt
        state.update { it.copy(account = AccountUi.SigningIn, error = null, notice = null) }
        registerOnNextLoad = true
        signingInHere = true
        try {
            ports.signIn()
            // The session broadcast may arrive before or after this line; either way the latest
            // attempt ends signed in.
            if (attempt == signInAttempt) state.update { it.copy(account = AccountUi.SignedIn) }
        } catch (cause: AuthException) {
            if (attempt == signInAttempt) {
                // Cleared so a session that appears later, not from this attempt, does not
                // register the device.
                registerOnNextLoad = false
                state.update { it.copy(account = AccountUi.SignedOut, error = PlanBillingError.SIGN_IN_FAILED) }
            }
        } finally {
            // A superseded attempt leaves the flag alone, because the newer attempt still owns it.
            if (attempt == signInAttempt) signingInHere = false
        }
    }

    /**
     * Gives up on an in-flight sign-in the user no longer wants. The attempt is abandoned, so its
     * belated outcome is dropped, and the page returns to signed out.
     */
    private fun cancelSignIn() {
        if (state.value.account != AccountUi.SigningIn) return
        // Invalidates the in-flight attempt, so its success, failure and finally block all become
        // no-ops.
        signInAttempt++
        signingInHere = false
        registerOnNextLoad = false
        ports.cancelSignIn()
        state.update { it.copy(account = AccountUi.SignedOut, error = null) }
    }

    private suspend fun signOut() {
        pollJob?.cancel()
        ports.signOut()
        ports.account.clear()
        shownSubject = null
        // Replaced outright, not updated, and shownSubject is already null, so the SignedOut
        // broadcast that follows does not reset again and this notice survives.
        state.value = PlanBillingUiState(
            account = AccountUi.SignedOut,
            notice = PlanBillingNotice.SIGNED_OUT,
        )
    }

    private suspend fun load(registerDevice: Boolean) {
        state.update { it.copy(plan = CurrentPlanUi.Loading, error = null) }
        try {
            // The account is read before this device is registered.
            applyStatus(ports.account.resolve())
            // A catalog failure lands in the catch below and turns the plan Unknown even though
            // the status was already applied.
            refreshCatalog()
            // registerThisDevice handles its own AccountException, so a registration failure never
            // turns the plan Unknown.
            if (registerDevice) registerThisDevice()
        } catch (cause: AccountException) {
            // An unconfirmed answer is shown as unknown, never as "no plan".
            state.update { it.copy(plan = CurrentPlanUi.Unknown, error = errorFor(cause.code)) }
        }
        // The devices read is a second, separate question: its failure must never cost the
        // user the plan answer above.
        loadDevices()
    }

    /** Loads the device surface. A failure here replaces the section with [DevicesUi.Unavailable];
     * only an expired sign-in also sets [PlanBillingUiState.error]. */
    private suspend fun loadDevices() {
        // Without a devices port the section is left exactly as it is.
        val readDevices = ports.devices ?: return
        // Only a signed-in account has devices to read.
        if (state.value.account != AccountUi.SignedIn) return
        // A reload always asks the device question again, even after the user chose Not now.
        state.update { it.copy(devices = DevicesUi.Loading, devicePromptDismissed = false) }
        val loaded = try {
            readDevices()
        } catch (cause: AccountException) {
            if (cause.code == AccountErrorCode.NOT_SIGNED_IN) {
                // Means the token behind the session stopped working.
                state.update { it.copy(error = errorFor(cause.code)) }
            }
            state.update { it.copy(devices = DevicesUi.Unavailable, devicePrompt = DevicePrompt.None) }
            return
        }
        // Classified under the LATEST state, so a plan answer settled while this read was in flight
        // is taken into account.
        state.update { current ->
            if (loaded == null) {
                // A null list means the account has no device surface, unlike a failed read.
                current.copy(devices = DevicesUi.Hidden, devicePrompt = DevicePrompt.None)
            } else {
                // A fresh list answers a device-limit error.
                current.copy(
                    error = current.error.takeIf { error -> error != PlanBillingError.DEVICE_LIMIT },
                    devices = DevicesUi.Loaded(loaded),
                    devicePrompt = promptFor(loaded, current.plan),
                )
            }
        }
    }

    /** Opens the claim dialog, pre-filled with the OS device name, which the user sees and may
     * change. A placement with one possible target pre-selects it. */
    private suspend fun openClaim() {
        // Gated on the same port that performs the write.
        if (ports.useThisDevice == null) return
        // Targets come from the prompt; without a prompt there is nothing to claim.
        val prompt = state.value.devicePrompt
        // FreePlace needs no target. A move offers the replaceable devices only when it is allowed
        // and no free place exists. Any other prompt leaves no dialog.
        val targets: List<AccountDevice> = when {
            prompt == DevicePrompt.FreePlace -> emptyList()
            prompt is DevicePrompt.InUse -> prompt.replaceable
            prompt is DevicePrompt.Moved ->
                if (prompt.canMove && !prompt.placeFree) prompt.replaceable else emptyList()
            else -> return
        }
        // A missing or refused name opens the dialog empty.
        val name = runCatching { ports.defaultDeviceName() }.getOrDefault("")
        state.update {
            it.copy(
                claim = ClaimDialogUi(
                    targets = targets,
                    selectedId = targets.singleOrNull()?.deviceId,
                    deviceName = name,
                ),
                // The question is now asked in the dialog, so the old answer is cleared.
                deviceNotice = null,
            )
        }
    }

    /** Sends the answer from the dialog's own confirmation, closes the dialog with a notice of what
     * happened, and reloads the devices. */
    private suspend fun confirmClaim() {
        val useDevice = ports.useThisDevice ?: return
        val claim = state.value.claim ?: return
        if (!claim.canConfirm) return
        // inProgress blocks CancelUseThisDevice until the answer arrives.
        state.update { it.copy(claim = claim.copy(inProgress = true)) }
        // Only a selection still among the targets is sent, and lost or stolen applies only to a
        // selection.
        val targetId = claim.selectedId?.takeIf { id -> claim.targets.any { it.deviceId == id } }
        val target = ClaimTarget(targetId, claim.lostOrStolen && claim.selectedId != null)
        // Trimmed here, after SetThisDeviceName capped the raw name at 64 characters.
        val outcome = useDevice(target, claim.deviceName.trim())
        // The dialog closes on every outcome; the notice carries the result.
        state.update { it.copy(claim = null, deviceNotice = noticeFor(outcome)) }
        loadDevices()
        // Only a completed move changed what the plan card shows.
        if (outcome is UseThisDevice.Moved) {
            // A failed re-read keeps the plan card as it was.
            runCatching { ports.account.resolve() }.getOrNull()?.let(::applyStatus)
        }
    }

    /** Changes only the open claim; without an open dialog nothing changes. */
    private fun claimUpdate(change: ClaimDialogUi.() -> ClaimDialogUi?) {
        // The change may return null, which closes the dialog.
        state.update { it.copy(claim = it.claim?.change()) }
    }

    /** Registers this device. Only a device conflict or the device limit is shown to the user. */
    private suspend fun registerThisDevice() {
        try {
            ports.registerDevice()
        } catch (cause: AccountException) {
            // Every other registration failure is dropped without a message.
            if (cause.code == AccountErrorCode.ACCOUNT_DEVICE_CONFLICT ||
                cause.code == AccountErrorCode.DEVICE_LIMIT_REACHED
            ) {
                state.update { it.copy(error = errorFor(cause.code)) }
            }
        }
    }

    private fun noticeFor(outcome: UseThisDevice): DeviceNotice = when (outcome) {
        is UseThisDevice.Moved -> DeviceNotice.MOVED
        UseThisDevice.MoveLimitReached -> DeviceNotice.MOVE_LIMIT
        UseThisDevice.NotReplaceable -> DeviceNotice.NOT_REPLACEABLE
        UseThisDevice.NoFreePlace -> DeviceNotice.NO_FREE_PLACE
        UseThisDevice.Removed -> DeviceNotice.REMOVED
        UseThisDevice.OtherAccount -> DeviceNotice.OTHER_ACCOUNT
        UseThisDevice.NeedsPlan -> DeviceNotice.NEEDS_PLAN
        UseThisDevice.SignInNeeded -> DeviceNotice.SIGN_IN_AGAIN
        UseThisDevice.Offline -> DeviceNotice.NETWORK
        // Outcome only: a failure's detail never becomes display copy.
        is UseThisDevice.Failed -> DeviceNotice.GENERIC
    }

    private fun errorFor(code: AccountErrorCode): PlanBillingError = when (code) {
        AccountErrorCode.NETWORK_UNAVAILABLE, AccountErrorCode.SERVER_UNAVAILABLE -> PlanBillingError.NETWORK
        AccountErrorCode.NOT_SIGNED_IN -> PlanBillingError.SIGN_IN_AGAIN
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> PlanBillingError.DEVICE_CONFLICT
        AccountErrorCode.DEVICE_LIMIT_REACHED -> PlanBillingError.DEVICE_LIMIT
        AccountErrorCode.PURCHASE_PENDING -> PlanBillingError.PURCHASE_PENDING
        AccountErrorCode.ALREADY_SUBSCRIBED -> PlanBillingError.ALREADY_SUBSCRIBED
        AccountErrorCode.PLAN_NOT_AVAILABLE -> PlanBillingError.PLAN_UNAVAILABLE
        AccountErrorCode.TRIAL_UNAVAILABLE -> PlanBillingError.TRIAL_UNAVAILABLE
        AccountErrorCode.TRIAL_NOT_ELIGIBLE -> PlanBillingError.TRIAL_NOT_ELIGIBLE
        else -> PlanBillingError.GENERIC
    }

    /**
     * Shows a freshly read account status: the plan, when it was fetched and whether a trial can
     * start, then reconciles the checkout line against it.
     */
    private fun applyStatus(status: PersonalAccountStatus) {
        val plan = currentPlanOf(status)
        planLabel(plan)?.let { usage.label(ReportContext.Label.PLAN, it) }
        val trial = status.trial
        // A pending purchase that is no longer open is treated as absent.
        val pending = status.pendingPurchase?.takeIf { it.state.isOpen }
        state.update {
            it.copy(
                plan = plan,
                planAsOf = ports.account.snapshot.value?.fetchedAt,
                trialOffered = ports.startTrial != null && trial.state == TrialState.ELIGIBLE,
            )
        }

        // Reconcile the checkout line against what the account now says. An entitlement that has
        // arrived closes the line; an open intent (re)opens polling; anything else leaves the line
        // exactly as it is.
        val current = state.value.purchase
        val next = when {
            // An active plan confirms only a line that carries an intent; an Idle line stays Idle.
            plan is CurrentPlanUi.Active && current.intentId != null -> PurchaseUi.Confirmed
            // The same intent keeps its current line, so a NotConfirmed or Failed line is not
            // turned back into Waiting.
            pending != null && current.intentId == pending.intentId -> current
            pending != null -> PurchaseUi.Waiting(pending.intentId)
            else -> current
        }
        setPurchase(next)
        if (next is PurchaseUi.Waiting && plan !is CurrentPlanUi.Active) {
            // When called from inside the poll job, that job is still active, so polling never
            // restarts itself here.
            if (pollJob?.isActive != true) startPolling(next.intentId)
        }
        // A line that was not confirmed, with no open intent and no plan behind it, is settled once.
        if (pending == null && plan !is CurrentPlanUi.Active && next is PurchaseUi.NotConfirmed) {
            // Launched rather than awaited; settle drops the answer if the line has moved on by
            // then.
            scope.launch { settle(next.intentId) }
        }
    }

    /**
     * Moves the checkout line and logs each change. An unchanged line is not re-logged, so
     * re-applying a fetch that changed nothing cannot produce a line.
     */
    private fun setPurchase(next: PurchaseUi) {
        val current = state.value.purchase
        // Lines are compared with ==, so setting an equal line again neither updates nor logs.
        if (current == next) return
        state.update { it.copy(purchase = next) }
        logger.info(
            "purchase_line_changed",
            "intentId" to (next.intentId ?: current.intentId),
            "from" to current.logName,
            "to" to next.logName,
        )
    }

    /**
     * The "Check again" option asks for ONE check of a waiting or unconfirmed line; re-pressing is
     * how a later check is asked for.
     */
    private fun checkAgain() {
        val intentId = when (val purchase = state.value.purchase) {
            is PurchaseUi.Waiting -> purchase.intentId
            is PurchaseUi.NotConfirmed -> purchase.intentId
            else -> return
        }
        logger.info("purchase_check_again", "intentId" to intentId)
        // Runs beside any active poll without cancelling it.
        scope.launch { settle(intentId) }
    }

    /**
     * Asks once for the state of [intentId] and settles the line if it is still the one shown.
     */
    private suspend fun settle(intentId: String) {
        // A retryable failure must never read as a terminal answer: the purchase may be paid even
        // though this read failed, so the line is left exactly as it was.
        val ended = try {
            ports.account.purchaseState(intentId)
        } catch (cause: AccountException) {
            // A retryable failure is silent; a non-retryable one only shows an error. In both
            // cases the line stays as it is.
            if (!cause.code.retryable) state.update { it.copy(error = errorFor(cause.code)) }
            return
        }
        val shown = state.value.purchase
        // The answer is dropped if the line moved on or now belongs to another intent.
        if (shown !is PurchaseUi.Waiting && shown !is PurchaseUi.NotConfirmed) return
        if (shown.intentId != intentId) return
        when (ended) {
            PurchaseState.PAID -> {
                pollJob?.cancel()
                runCatching { ports.account.resolve() }.getOrNull()?.let(::applyStatus)
                // applyStatus may already have confirmed the line; this call then changes and logs
                // nothing.
                setPurchase(PurchaseUi.Confirmed)
            }

            PurchaseState.FAILED -> setPurchase(PurchaseUi.Failed(intentId))
            PurchaseState.EXPIRED -> {
                pollJob?.cancel()
                setPurchase(PurchaseUi.Closed)
            }

            else -> Unit
        }
    }

    private suspend fun buy() {
        val code = state.value.selectedPlanCode ?: return
        if (!state.value.canBuy) return
        state.update { it.copy(error = null) }
        // Set before the network call so the line shows the checkout is opening while the intent
        // is created.
        setPurchase(PurchaseUi.Opening)
        usage.track(UsageEvent.PlanPurchaseOpened(code))
        try {
            val started = ports.account.startPurchase(code)
            // Opened in the browser; the line then waits on its own confirmation.
            val opened = runCatching { ports.openBrowser(started.handoffUrl) }
            if (opened.isSuccess) {
                logger.info(
                    "purchase_checkout_opened",
                    "plan" to code,
                    "intentId" to started.intentId,
                    "state" to started.state.name,
                )
            } else {
                logger.warn("purchase_checkout_open_failed", "plan" to code, "code" to "BROWSER_UNAVAILABLE")
                state.update { it.copy(error = PlanBillingError.GENERIC) }
            }
            setPurchase(PurchaseUi.Waiting(started.intentId))
            startPolling(started.intentId)
        } catch (cause: AccountException) {
            logger.warn("purchase_checkout_open_failed", "plan" to code, "code" to cause.code.name)
            state.update { it.copy(error = errorFor(cause.code)) }
            // Only a failure to create the intent returns the line to Idle.
            setPurchase(PurchaseUi.Idle)
        }
    }

    private suspend fun startTrial() {
        val port = ports.startTrial ?: return
        if (!state.value.canStartTrial) return
        state.update { it.copy(trialStarting = true, error = null) }
        try {
            applyStatus(port())
        } catch (cause: AccountException) {
            state.update { it.copy(error = errorFor(cause.code)) }
        } finally {
            // Cleared on success and failure alike.
            state.update { it.copy(trialStarting = false) }
        }
        // The devices are re-read either way.
        loadDevices()
    }

    /** Reads the catalog into the plan offers and keeps a valid plan selected: the one already
     * chosen if it is still offered, else the monthly personal plan, else the first offer. */
    private suspend fun refreshCatalog() {
        val catalog = ports.account.catalog()
        val offered = catalog.purchasablePersonalPlans.map { plan ->
            PlanOfferUi(
                plan.code,
                plan.tier,
                plan.interval,
                plan.amountMinor,
                plan.monthlyEquivalentMinor,
                catalog.currency,
                // Included usage (micro-USD per month) converted to credits.
                plan.includedUsageMicroUsdPerMonth * catalog.creditsPerUsd / MICROS_PER_USD,
            )
        }
        state.update {
            it.copy(
                offers = offered,
                selectedPlanCode = it.selectedPlanCode?.takeIf { code -> offered.any { o -> o.code == code } }
                    ?: offered.firstOrNull { o ->
                        o.tier == PlanTier.PERSONAL && o.interval == PlanInterval.MONTH
                    }?.code
                    ?: offered.firstOrNull()?.code,
            )
        }
    }

    private fun startPolling(intentId: String) {
        // Only one poll runs at a time; a new intent replaces the old poll.
        pollJob?.cancel()
        pollJob = scope.launch {
            var lastLoggedCode: AccountErrorCode? = null
            // At most maxPolls checks, with a delay after each one, the last included, so the
            // window is about maxPolls * pollIntervalMillis.
            repeat(ports.maxPolls) {
                val purchaseState: PurchaseState? = try {
                    ports.account.purchaseState(intentId)
                } catch (cause: AccountException) {
                    // Logged ONCE per distinct code, not per tick.
                    if (cause.code != lastLoggedCode) {
                        lastLoggedCode = cause.code
                        logger.warn(
                            "purchase_check_error",
                            "intentId" to intentId,
                            "code" to cause.code.name,
                            "retryable" to cause.code.retryable,
                        )
                    }
                    // Stop polling on a non-retryable failure rather than retrying a request that
                    // can't succeed; a retryable failure is treated as not-yet and tried again.
                    if (!cause.code.retryable) {
                        state.update { it.copy(error = errorFor(cause.code)) }
                        // Leave the line settled, not waiting: nothing else would move a waiting line.
                        if (state.value.purchase == PurchaseUi.Waiting(intentId)) {
                            setPurchase(PurchaseUi.NotConfirmed(intentId))
                        }
                        return@launch
                    }
                    // A retryable failure counts as no answer yet and falls through to the delay.
                    null
                }
                when (purchaseState) {
                    PurchaseState.PAID -> {
                        // Confirmed even if the re-read fails, since the intent itself reported
                        // paid.
                        runCatching { ports.account.resolve() }.getOrNull()?.let(::applyStatus)
                        setPurchase(PurchaseUi.Confirmed)
                        return@launch
                    }

                    PurchaseState.EXPIRED -> {
                        setPurchase(PurchaseUi.Closed)
                        return@launch
                    }

                    // Polling continues after a failure, so a later PAID or EXPIRED can still move
                    // the line.
                    PurchaseState.FAILED -> setPurchase(PurchaseUi.Failed(intentId))
                    else -> Unit
                }
                delay(ports.pollIntervalMillis)
            }
            // The wait window closed without a final state. A payment that lands after it will not
            // appear by itself, so the account is read once more and a line still waiting is
            // settled as not confirmed.
            logger.info("purchase_check_window_ended", "intentId" to intentId, "checks" to ports.maxPolls)
            // The job is still active here, so applyStatus cannot start a new poll for this
            // intent.
            runCatching { ports.account.resolve() }.getOrNull()?.let(::applyStatus)
            if (state.value.purchase == PurchaseUi.Waiting(intentId)) {
                setPurchase(PurchaseUi.NotConfirmed(intentId))
            }
        }
    }

}

// Micro-units per US dollar.
private const val MICROS_PER_USD: Long = 1_000_000L
private const val MAX_DEVICE_NAME = 64

/** Display name of the account, falling back to its e-mail. */
internal fun AccountIdentity.label() = displayName ?: displayEmail

/** The checkout intent behind a purchase state, when there is one. */
private val PurchaseUi.intentId: String?
    get() = when (this) {
        is PurchaseUi.Waiting -> intentId
        is PurchaseUi.NotConfirmed -> intentId
        is PurchaseUi.Failed -> intentId
        else -> null
    }

/** Stable name of a purchase state for logging. */
private val PurchaseUi.logName: String
    get() = when (this) {
        PurchaseUi.Idle -> "IDLE"
        PurchaseUi.Opening -> "OPENING"
        is PurchaseUi.Waiting -> "WAITING"
        is PurchaseUi.NotConfirmed -> "NOT_CONFIRMED"
        is PurchaseUi.Failed -> "FAILED"
        PurchaseUi.Confirmed -> "CONFIRMED"
        PurchaseUi.Closed -> "CLOSED"
    }

/** Where this account stands with THIS computer, decoded from the standing the backend computed. */
fun promptFor(view: AccountDevices, plan: CurrentPlanUi): DevicePrompt {
    // Only a paid or trial plan may move a device off another computer.
    val canMove = plan is CurrentPlanUi.Active || plan is CurrentPlanUi.Trial
    val freePlace = view.used < view.limit
    // This computer is left out so it is never offered as the device to replace.
    val replaceable = view.devices.filter { it.replaceable && !it.isSelf }
    return when (view.standing) {
        // UNKNOWN shows no prompt, the same as an already registered computer.
        com.dordatro.desktop.core.billing.DeviceStanding.REGISTERED,
        com.dordatro.desktop.core.billing.DeviceStanding.UNKNOWN -> DevicePrompt.None
        com.dordatro.desktop.core.billing.DeviceStanding.OTHER_ACCOUNT -> DevicePrompt.OtherAccount
        com.dordatro.desktop.core.billing.DeviceStanding.REMOVED -> DevicePrompt.Removed
        com.dordatro.desktop.core.billing.DeviceStanding.FREE_PLACE -> DevicePrompt.FreePlace
        // The last argument allows confirming when a place is free, or when moving is allowed and
        // some device can be replaced.
        com.dordatro.desktop.core.billing.DeviceStanding.REPLACED -> DevicePrompt.Moved(
            view.replacedBy?.displayName,
            view.replacedAt,
            replaceable,
            freePlace,
            freePlace || (canMove && replaceable.isNotEmpty()),
        )
        com.dordatro.desktop.core.billing.DeviceStanding.LIMIT_REACHED -> {
            // A move limit reached is a different wall from an all-sync full set, and the wording says so.
            val next = view.moves.nextAllowedAt
            // Checked in order: a free place always wins, then no replaceable device, then a plan
            // check, and only then the move window.
            when {
                freePlace -> DevicePrompt.FreePlace
                replaceable.isEmpty() -> DevicePrompt.AllSync
                !canMove -> DevicePrompt.NeedsPlan
                next != null -> DevicePrompt.MoveLimit(view.moves.usedInWindow, view.moves.windowDays, next)
                else -> DevicePrompt.InUse(replaceable)
            }
        }
    }
}

/** This computer's name, for the disabled confirm on every modal path. */
fun defaultDeviceDisplayName(): String = com.dordatro.desktop.core.platform.LocalDeviceDefaults.deviceName("My Computer")

/** Display label for the current plan -- centralized exhaustive mapping so adding a new state is a compile error here. */
private fun planLabel(plan: CurrentPlanUi): String? = when (plan) {
    // Loading and Unknown have no label, so nothing is shown for them.
    CurrentPlanUi.Loading -> null
    CurrentPlanUi.None -> "none"
    CurrentPlanUi.Inactive -> "inactive"
    is CurrentPlanUi.Active -> "paid_${plan.tier.name.lowercase()}"
    is CurrentPlanUi.Trial -> "trial"
    CurrentPlanUi.TrialEnded -> "trial_ended"
    CurrentPlanUi.Unknown -> null
}

/** Interprets the account status as the plan currently in effect at the server's time. */
fun currentPlanOf(status: PersonalAccountStatus): CurrentPlanUi {
    val e = status.entitlement
    val t = status.trial
    val trialEnd = t.endsAt
    val tier = e.tier
    val interval = e.interval
    // Order matters: a paid plan wins over any trial, and a trial wins over a lapsed plan code.
    return when {
        // A paid plan only counts when both tier and interval are present.
        e.isPaidAt(status.serverTime) && tier != null && interval != null ->
            CurrentPlanUi.Active(tier, interval, requireNotNull(e.paidThrough))
        // An ACTIVE trial counts only while its end is still after the server's time.
        t.state == TrialState.ACTIVE && trialEnd != null && trialEnd.isAfter(status.serverTime) ->
            CurrentPlanUi.Trial(trialEnd)
        // An ACTIVE trial with no end time or one already passed falls here and reads as ended.
        t.state == TrialState.ACTIVE || t.state == TrialState.ENDED -> CurrentPlanUi.TrialEnded
        // No trial: a known plan code means a plan that is no longer active.
        e.planCode == null -> CurrentPlanUi.None
        else -> CurrentPlanUi.Inactive
    }
}
