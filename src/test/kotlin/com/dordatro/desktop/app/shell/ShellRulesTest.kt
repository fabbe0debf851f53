/*
 * Tests two pure shell rules. The first is which call to action the sidebar's account row shows,
 * and what clicking it does. The second is how AnnouncementCenter's queue trims old entries and
 * handles dismissals. Clicks are traced through recording callbacks and a UsageReporter that
 * collects tracked events.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.announcements.AnnouncementCenter
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.SignedOutReason
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.features.ask.AskAccountPlan
import com.dordatro.desktop.features.settings.PlanBillingAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The sidebar's account call to action and the announcement pill's queue. */
class ShellRulesTest {
    private val active = AuthSessionState.Active("ada", null, null, Long.MAX_VALUE)
    /**
     * An account that can still upgrade and has no trial end.
     */
    private val unpaid = AskAccountPlan(canUpgrade = true, trialEndsAt = null)

    @Test
    fun `the account row asks to sign in first, then offers the trial, and its click opens Plan & Billing with the row's action`() {
        // Any signed-out reason will do; the first entry is used.
        val signedOut = AuthSessionState.SignedOut(SignedOutReason.entries.first())
        // Signed out takes precedence even when a trial is offered.
        assertEquals(SidebarAccountRow.SIGN_IN, sidebarAccountRow(signedOut, unpaid, trialOffered = true))
        assertEquals(SidebarAccountRow.START_TRIAL, sidebarAccountRow(active, unpaid, trialOffered = true))
        // Without a trial offer, an unpaid account gets UPGRADE.
        assertEquals(SidebarAccountRow.UPGRADE, sidebarAccountRow(active, unpaid, trialOffered = false))
        // A paid plan hides the row.
        assertNull(sidebarAccountRow(active, AskAccountPlan(canUpgrade = false, trialEndsAt = null), trialOffered = true))

        val tracked = mutableListOf<UsageEvent>()
        val steps = mutableListOf<Any>()
        // Delegates to UsageReporter.None and overrides only track, to record the events.
        val usage = object : UsageReporter by UsageReporter.None {
            override fun track(event: UsageEvent) {
                tracked += event
            }
        }
        // Both callbacks append to steps, so it records the pane opened and then the Plan &
        // Billing action.
        openSidebarAccountRow(SidebarAccountRow.START_TRIAL, { steps += it }, { steps += it }, usage)
        openSidebarAccountRow(SidebarAccountRow.UPGRADE, { steps += it }, { steps += it }, usage)
        assertEquals(
            listOf(SettingsPane.PlanBilling, PlanBillingAction.StartTrial, SettingsPane.PlanBilling, PlanBillingAction.ShowPlans),
            steps,
        )
        // Only the trial click is reported.
        assertEquals(listOf<UsageEvent>(UsageEvent.SidebarStartTrialClicked), tracked)
    }

    @Test
    fun `the announcement queue keeps the three newest and a dismissal removes only that one`() {
        val center = AnnouncementCenter()
        // Four are shown and the queue holds three, so Imported 1 drops out.
        val shown = (1..4).map { center.show("Imported $it") }
        assertEquals(listOf("Imported 2", "Imported 3", "Imported 4"), center.queue.value.map { it.text })
        // shown[2] is Imported 3, which is still queued. shown[0] was already dropped, so
        // dismissing it changes nothing.
        center.dismiss(shown[2].id)
        center.dismiss(shown[0].id)
        assertEquals(listOf("Imported 2", "Imported 4"), center.queue.value.map { it.text })
    }
}
