/*
 * Drives PlannerCircuitBreaker through failure, opening, probing and closing with a settable
 * clock, for one planner key and bypass stamp. The config opens the circuit after two failures and
 * keeps it open for 60 seconds, so each advance of the clock by 60 seconds makes one probe
 * possible.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.settings.PlannerBreakerConfig
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class PlannerCircuitBreakerTest {
    /**
     * The clock returns whatever now holds, so the test moves time forward by assigning it.
     */
    private class TestClock(var now: Instant = Instant.parse("2026-01-01T00:00:00Z")) : Clock() {
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?): Clock = this
        override fun instant(): Instant = now
    }

    private val clock = TestClock()
    /**
     * With failures = 2, two consecutive FAILURE records open the key; openSeconds = 60 sets the
     * wait before a probe.
     */
    private val breaker = PlannerCircuitBreaker(PlannerBreakerConfig(failures = 2, openSeconds = 60), clock)
    private val key = PlannerKey(AiRoute.DORDATRO_AI, "https://relay", "dordatro-planner")
    private val stamp = BypassStamp("policy-1", 7L)

    @Test
    fun `an open key lets one probe through after the open time, and its verdict closes or reopens it`() {
        assertEquals(BreakerDecision.Plan, breaker.admit(key, stamp))
        breaker.record(key, stamp, PlannerCallResult.FAILURE)
        breaker.record(key, stamp, PlannerCallResult.FAILURE)
        assertEquals(CircuitState.OPEN, breaker.state(key))
        assertEquals(BreakerDecision.Open, breaker.admit(key, stamp))

        // Sixty seconds is exactly the open time, enough for one Recover decision.
        clock.now = clock.now.plusSeconds(60)
        assertEquals(BreakerDecision.Recover, breaker.admit(key, stamp))
        // Only one probe at a time.
        assertEquals(BreakerDecision.Open, breaker.admit(key, stamp))
        breaker.recovered(key, false)
        assertEquals(BreakerDecision.Open, breaker.admit(key, stamp))

        // A failed probe reopened the key, so another 60 seconds must pass before the next probe.
        clock.now = clock.now.plusSeconds(60)
        assertEquals(BreakerDecision.Recover, breaker.admit(key, stamp))
        // A probe that never reached the model leaves the next turn free to probe again.
        breaker.recovered(key, null)
        assertEquals(BreakerDecision.Recover, breaker.admit(key, stamp))
        breaker.recovered(key, true)
        assertEquals(CircuitState.CLOSED, breaker.state(key))
        assertEquals(BreakerDecision.Plan, breaker.admit(key, stamp))
        // A success between failures breaks the run of failures.
        breaker.record(key, stamp, PlannerCallResult.FAILURE)
        breaker.record(key, stamp, PlannerCallResult.OK)
        breaker.record(key, stamp, PlannerCallResult.FAILURE)
        assertEquals(CircuitState.CLOSED, breaker.state(key))
    }
}
