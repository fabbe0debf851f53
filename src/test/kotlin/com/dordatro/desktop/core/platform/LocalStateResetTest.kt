/*
 * Tests LocalStateReset, where request arms a reset and a later runIfPending applies it to the
 * data directories. Each call builds a fresh instance on a fixed clock, so the tests move time by
 * choosing the instant. The armed request carries over between instances.
 */
package com.dordatro.desktop.core.platform

import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Support's "reset local data": armed now, applied on the next start. */
class LocalStateResetTest {
    private val data = Files.createTempDirectory("dordatro-data")
    /**
     * Every time in these tests is an offset from this instant.
     */
    private val start = Instant.parse("2025-01-01T10:00:00Z")

    private fun reset(at: Instant, packaged: Boolean = false) =
        LocalStateReset(listOf(data), wiper = null, packaged = packaged, clock = Clock.fixed(at, ZoneOffset.UTC))

    @Test
    fun `an armed reset removes the saved state on the next start and keeps the models`() {
        Files.writeString(data.resolve("settings.json"), "{}")
        Files.createDirectories(data.resolve("workspaces").resolve("w1"))
        Files.createDirectories(data.resolve("models").resolve("pii"))
        reset(start).request()

        val outcome = reset(start.plus(Duration.ofMinutes(5))).runIfPending()

        // Two entries were removed, settings.json and workspaces, while the models folder stays.
        // With no wiper, no secrets are counted.
        assertEquals(LocalStateReset.Outcome.Done(secrets = 0, entries = 2), outcome)
        assertFalse(Files.exists(data.resolve("settings.json")))
        assertFalse(Files.exists(data.resolve("workspaces")))
        assertTrue(Files.isDirectory(data.resolve("models").resolve("pii")))
        // Applying the reset consumes the request, so the next start finds nothing pending.
        assertEquals(LocalStateReset.Outcome.NotRequested, reset(start.plus(Duration.ofMinutes(6))).runIfPending())
    }

    @Test
    fun `a stale reset is ignored and a packaged build can neither arm nor apply one`() {
        Files.writeString(data.resolve("settings.json"), "{}")
        reset(start).request()
        // At 31 minutes the request is too old and is dropped without touching any file; at 5
        // minutes it was still honoured.
        assertEquals(LocalStateReset.Outcome.Ignored, reset(start.plus(Duration.ofMinutes(31))).runIfPending())
        assertTrue(Files.exists(data.resolve("settings.json")))

        assertFalse(reset(start, packaged = true).allowed)
        // A packaged build throws IllegalStateException on request. A request armed by an
        // unpackaged build is also ignored when a packaged build checks for it.
        assertFailsWith<IllegalStateException> { reset(start, packaged = true).request() }
        reset(start).request()
        assertEquals(LocalStateReset.Outcome.Ignored, reset(start, packaged = true).runIfPending())
        assertTrue(Files.exists(data.resolve("settings.json")))
    }
}
