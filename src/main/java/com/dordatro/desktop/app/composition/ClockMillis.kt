package com.dordatro.desktop.app.composition

import java.time.Clock

/** Reads the current time in milliseconds from the injected clock. */
class ClockMillis(private val clock: Clock) : () -> Long {
    /**
     * Milliseconds since the Unix epoch; a fixed Clock makes this deterministic.
     */
    override fun invoke(): Long = clock.millis()
}
